/*
 * Queues grandpa's whole wood-chopping visit in onSetup: he is placed at node 35 or walked there
 * from home, then runs a randomized series of chops, idles and sweat breaks sized by his energy,
 * then collects the firewood and walks back in through the door. The firewood is a separate hidden
 * skeleton built in onPreStart and added to the game layer once loaded, and CollectFirewoodAction
 * attaches a firewood item to him when the collect animation ends. trackManager is replaced by
 * TintingTrackController, so every animation played shows or hides the front slots. A rain event,
 * subscribed at the end of onSetup, strips the queued animations and chops so the queue moves on
 * to the remaining commands.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.behavior.ScriptHuman
import app.character.ActorScript
import app.character.SpineTrackController
import events.EventQueue
import app.color.ColorTransform
import platform.Platform
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import geom.Vector2
import kotlin.math.sqrt
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Grandpa queues for chopping the wood
 */
public class GrandpaWoodcutterScript(actor: IxriTix) : GrandpaBase("grandpa_woodcutter", actor), EventQueue.EventListener {
    /**
     * One controller per script, returned by trackManager for all track playback.
     */
    private val tintingTrack: TintingTrackController = TintingTrackController(this)

    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        // The finish and collect animations always use rotation/0 instead of the base rotation
        // lookup.
        return if (walkAnim != "woodcutter/choop_wood_finish" && walkAnim != "woodcutter/choop_wood_collect") {
            super.findRotationAnim(walkAnim, z)
        } else "rotation/0"
    }

    public override val trackManager: TintingTrackController get() {
        return this.tintingTrack
    }

    public fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            // Removes every queued PlayAnimationAction, which also covers ChopWoodAction and the
            // finish animation; commands of other types stay queued.
            this.commandQueue.removeCommands { it is PlayAnimationAction || it is ChopWoodAction }
        }
    }

    protected override fun onInit() {
        super.onInit()
        // Drops any earlier subscription so rain is heard only after onSetup subscribes again, and
        // starts him with no firewood in hand.
        this.scriptQueue.unsubscribe(this)
        this.human.detachItem("firewood")
    }

    public override fun onEvent(o: Any) {
        // A payload that is not an EventQueue.Event throws ClassCastException from the cast.
        this.onRainEvent(o as EventQueue.Event)
    }

    protected override fun onSetup() {
        // Puts the hidden actor at node 2's ground point, 2 further along Z, before any command
        // moves him.
        val d = this.nodes.getNode(2)
        val groundPoint = d.position.data
        this.actor.setWorldX(groundPoint[0])
        this.actor.setWorldZ(groundPoint[1] + 2f)
        this.actor.setVisible(false)
        // Flag 1 places him at node 35 directly; otherwise he spawns from home, stretches first if
        // tired and empty-handed, and routes to node 35.
        if (this.hasFlag(1)) {
            this.placeAtNode(35)
        } else {
            this.addHomeOutSpawn()
            if (this.moodState.isTired) {
                if (!this.human.hasItemInHand()) {
                    this.enqueueCommand(GrandpaBase.StretchAnimation())
                }
            }

            this.enqueueCommand(RouteToNodeAction(35))
        }
        this.enqueueCommand(PlayAnimationAction("woodcutter/choop_wood_start"))
        // Chop count scales with energy, 18 × energy truncated, and is at least 8.
        // With nextInt(0, 5), each chop fails 2 times in 5, about 40%.
        val rng = Random(Platform.now())
        val n = (18 * this.moodState.energy).toInt().coerceAtLeast(8)

        for (i in 0 until n) {
            when (rng.nextInt(0, 5)) {
                1 -> {
                    this@GrandpaWoodcutterScript.enqueueCommand(ChopWoodAction("woodcutter/choop_wood_fail_2", "chop_fail.ogg"))
                }

                0 -> {
                    this@GrandpaWoodcutterScript.enqueueCommand(ChopWoodAction("woodcutter/choop_wood_fail", "chop_fail.ogg"))
                }

                else -> {
                    this@GrandpaWoodcutterScript.enqueueCommand(ChopWoodAction("woodcutter/choop_wood", "chop.ogg"))
                    // && binds tighter than ||, so level 1 always idles after a good chop, level 2
                    // idles about a third of the time, and other levels never do.
                    if (this@GrandpaWoodcutterScript.moodState.getLevel() == 1 || this@GrandpaWoodcutterScript.moodState.getLevel() == 2 && rng.nextFloat() < 0.33f) {
                        this@GrandpaWoodcutterScript.enqueueCommand(PlayAnimationAction("woodcutter/choop_wood_idle"))
                    }
                }
            }

            // Sweat odds rise as energy falls: energy 1 gives 0, energy 0.5 gives about 0.35, and
            // energy 0 gives 0.5.
            val sweatChance = sqrt(1f - this.moodState.energy) * 0.5f
            if (rng.nextFloat() < sweatChance) {
                this.enqueueCommand(PlayAnimationAction("woodcutter/choop_sweat"))
            }
        }

        // The tail runs in order after the chops: finish, collect, turn, route to node 2, move in,
        // wait for the door, home in, finish.
        this.enqueueCommand(PlayAnimationAction("woodcutter/choop_wood_finish"))
        this.enqueueCommand(CollectFirewoodAction())
        this.enqueueCommand(TurnAction(2))
        this.enqueueCommand(RouteToNodeAction(2))
        this.enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
        this.enqueueCommand(WaitDoorBehavior())
        this.enqueueCommand(this.homeInAction())
        this.enqueueCommand(FinishBehavior())
        // Subscribed last, after the whole queue exists, so a rain event can strip the chops
        // already queued.
        this.scriptQueue.subscribe("rain", this)
    }

    protected override fun onExitCleanup() {
    }

    public override fun onPreStart() {
        super.onPreStart()
        // A hidden firewood actor built on the grandpa skeleton and atlas, with page firewood.skel
        // and its animation forced to "animation".
        val firewood = IxriTix(this.landscapeView)
        firewood.setVisible(false)
        firewood.setName("firewood")
        firewood.skeletonName = "grandpa"
        firewood.atlasName = "grandpa"
        firewood.atlasPages = arrayOf("firewood.skel")
        firewood.animationOverride = "animation"
        firewood.setScale(1f)
        firewood.whenLoaded { _ ->
            val gameContext = this@GrandpaWoodcutterScript.gameContext
            // Skips adding it if the game context was disposed before loading finished.
            if (!gameContext.isDisposed) {
                gameContext.getLayer().addChild(firewood)
            }
        }
    }


    public inner class ChopWoodAction(animName: String, soundName: String) : PlayAnimationAction(animName) {
        private val soundName: String = soundName
        private val animName: String = animName
        private fun handleChopEvent(scene: GrandpaWoodcutterScript, action: ChopWoodAction, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String) {
            // The sound plays only for a snd event with i equal to 5; all other events are
            // ignored.
            if (i == 5 && !(eventName != "snd")) {
                scene.stateInfo.playSound(action.soundName)
            }
        }

        public override fun start() {
            // Plays track 0 without looping and hooks the listener itself; if play returns null,
            // the chop runs without sound.
            val trackEntry = this@GrandpaWoodcutterScript.trackManager.play(0, animName, false)
            if (trackEntry != null) {
                trackEntry.setListener { state, i, entry, eventName ->
                    this.handleChopEvent(
                        this@GrandpaWoodcutterScript,
                        this, state,
                        i, entry, eventName
                    )
                }
            }
        }
    }


    public inner class CollectFirewoodAction() : ActorCommand() {
        private val eventName: String = "collect"
        override fun describe(): String {
            return this.eventName
        }

        private fun spawnFirewood(scene: GrandpaWoodcutterScript) {
            scene.human.attachItem(
                0, 2, "firewood", null,
                0f, 1f,
                Vector2(0f),
                Vector2(-10f, -91f), 0.5f
            )
        }

        public override fun update(f: Float) {
            // Attaches the firewood only once track 0 finishes the collect animation, at offset
            // (-10, -91).
            this.waitTrackThen(0, f) { this.spawnFirewood(this@GrandpaWoodcutterScript) }
        }

        public override fun start() {
            // Starts the collect animation on track 0, which update then waits on.
            this@GrandpaWoodcutterScript.trackManager.play(0, "woodcutter/choop_wood_collect", false)
        }
    }

    public inner class TintingTrackController(script: ActorScript) : SpineTrackController(script) {
        override fun playOnTrack(i: Int, ap: AnimParams): SpineTrackEntry? {
            // Runs the base play first, then on every call, for any track, resets the alpha of
            // each front slot.
            val trackEntry = super.playOnTrack(i, ap)
            // these slots are shown only while the front-facing rotation plays
            val isIn = ap.name == this@GrandpaWoodcutterScript.actor.defaultAnimation + "/0"
            // For example, any animation name other than defaultAnimation followed by "/0" gets
            // -1.
            val alpha = if (isIn) {
                1.0f
            } else {
                -1f
            }
            for (nodeId in GrandpaBase.getFrontSlots()) {
                val transform = ColorTransform.fromAlpha(alpha)
                this@GrandpaWoodcutterScript.spineObject.setSlotColorTransform(nodeId, transform)
            }
            return trackEntry
        }
    }

    public companion object
}
