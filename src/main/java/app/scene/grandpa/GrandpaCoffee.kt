/*
 * Runs grandpa's coffee-on-the-bench scene: he walks out to node 34, or is placed there, sits,
 * sniffs his coffee, then keeps picking idle clips from benchAnims until rain arrives or 180
 * elapsed units pass, and then he gets up and goes home. A separate cup skeleton is loaded in
 * onPreStart, and its walk track is faded by speed in onTick. The held cup is attached or detached
 * through setCupShown, with cupShown as a guard. Rain arrives as a "rain" event from scriptQueue,
 * which onUpdate subscribes to, and onEnter unsubscribes and tears down the cup actor and the
 * posted "grandpa_coffee" event.
 */
package app.scene.grandpa

import app.ixritix.AnimParams
import app.ixritix.IxriTix
import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import events.EventQueue
import rs.lib.mp.spine.SpineObject
import app.util.MathUtil
import geom.Vector2

class GrandpaCoffee(actor: IxriTix) : GrandpaBase("grandpa_coffee", actor), EventQueue.EventListener {
    /**
     * Set only by a "rain" event, and from then on onExitCleanup always takes the going-home
     * branch.
     */
    private var rainStarted = false
    /**
     * Assigned in onPreStart and disposed in onEnter; cupSpine, setCupShown's helpers and onTick
     * read it through cupSpine, so every use is null-safe.
     */
    private var coffeeActor: IxriTix? = null
    private var cupShown = false

    private val cupSpine: SpineObject?
        get() {
            return coffeeActor?.spineObject
        }

    init {
        // Movement is turned off for this scene, and the bench controller is put in ignoredActors.
        movementController.enabled = false
        this.actor.walkScale = 0.65f
        ignoredActors.add(gameContext.benchController)
    }

    private fun setupCoffeeActor(loadedActor: IxriTix) {
        // Track 0 loops the cup's idle pose, and track 1 loops its walk pose at alpha 0, so onTick
        // only has to raise the alpha to blend the walk in.
        cupSpine?.setDefaultMix(0.5f)
        cupSpine?.setAnimation(0, "idle", true)
        val track = cupSpine?.setAnimation(1, "idle_walk", true)
        track?.setAlpha(0f)
    }

    /**
     * onExitCleanup draws from indices 1 to 3 only, so "bench/bench_sit" is never picked as an
     * idle clip.
     */
    private val benchAnims = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")


    /**
     * Used as the filter when rain clears queued commands, so only pending PlayAnimAction idles
     * are dropped, while sit, move and get-up steps stay.
     */
    private fun isActionStep(step: ActorCommand): Boolean {
        return step is PlayAnimAction
    }


    /**
     * Returns early when the state is unchanged, so repeated calls never attach a second cup or
     * detach one that is not held.
     */
    private fun setCupShown(v: Boolean) {
        if (v == cupShown) {
            return
        }
        cupShown = v
        if (v) {
            val offset = Vector2(10f, 0f)
            human.attachItem(1, 0, "cup_of_coffee", null, 1f, 1f, offset, Vector2(0f), 0f, 0f)
        }
        else {
            human.detachItem("cup_of_coffee")
        }
    }


    override fun findRotationAnim(walkAnim: String, oneMore: Boolean): String? {
        when (walkAnim) {
            "bench/bench_sit" -> {
                // A rotation clip is returned only on the extra pass where oneMore is true;
                // otherwise sitting has no rotation.
                return if (oneMore) "rotation/0" else null
            }
        }
        return super.findRotationAnim(walkAnim, oneMore)
    }


    override fun getTransitionTime(cur: String, next: String): Float {
        // This check runs first, so sit followed by sit blends over 0.1 rather than falling into
        // the zero-time rule below.
        if ((cur == next) && (cur == "bench/bench_sit")) {
            return 0.1f
        }
        if (arrayOf("bench/bench_sit", "coffee/idle_sniff").contains(next)) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }


    override fun onEnter() {
        // Teardown comes before super.onEnter(), and it removes both the cup skeleton and the held
        // cup along with the rain subscription and the posted scene event.
        coffeeActor?.dispose()
        human.detachItem("cup_of_coffee")
        scriptQueue.unsubscribe(this)
        scriptQueue.remove("grandpa_coffee")
        super.onEnter()
    }


    /**
     * Plays one non-looping clip on track 0 with the held cup hidden; update waits on track 0
     * through waitTrackThen and pushes nearby actors meanwhile.
     */
    inner class PlayAnimAction(private val animName: String) : ActorCommand() {
        private val label = "action(" + animName + ")"


        override fun describe(): String {
            return label
        }


        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }


        override fun start() {
            setCupShown(false)
            trackManager.play(0, animName, false)
        }
    }


    inner class SitAction : ActorCommand() {
        private val label = "sit"


        override fun describe(): String {
            return label
        }


        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }


        override fun start() {
            trackManager.play(0, "bench/bench_sit", false)
        }
    }


    inner class GetUpAction : ActorCommand() {
        private val label = "getup"


        override fun describe(): String {
            return label
        }


        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }


        override fun start() {
            // Shows the held cup again before the get-up clip, which plays "bench/bench_sit" with
            // different AnimParams flags than SitAction does.
            setCupShown(true)
            trackManager.playOnTrack(0, AnimParams("bench/bench_sit", false, false, true))
        }
    }


    fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainStarted = true
            // Queued idle clips are discarded first, so the switch to "run" mode is not held up
            // behind them.
            commandQueue.removeCommands(::isActionStep)
            enqueueCommand(ModeCommand("run"))
        }
    }


    override fun onEvent(e: Any) {
        // Any event that is not an EventQueue.Event makes this cast throw.
        onRainEvent(e as EventQueue.Event)
    }


    override fun onUpdate() {
        direction = 1
        // The x offset comes from the bench controller for this actor, and y is fixed at 65 above
        // node 34.
        val offset = Vector2(gameContext.benchController.computeOffset(actor), 65f)
        // With flag 1 he starts already at the bench, with no walk out of the house.
        if (hasFlag(1)) {
            placeAtNodeWithOffset(34, offset)
        }
        else {
            addHomeOutSpawn()
            if (moodState.isTired && (!human.hasItemInHand())) {
                enqueueCommand(StretchAnimation())
            }
            enqueueCommand(MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET).apply { this.offset = offset })
        }
        enqueueCommand(SitAction())
        enqueueCommand(PlayAnimAction("coffee/idle_sniff"))
        setCupShown(true)
        scriptQueue.subscribe("rain", this)
        // Posts the scene's own "grandpa_coffee" event; onEnter removes it by that name.
        scriptQueue.post(EventQueue.Event("grandpa_coffee", this, 0, true))
    }


    override fun onTick(dt: Long) {
        super.onTick(dt)
        // The cup's walk pose fades in with the actor's speed.
        val track = cupSpine?.getState()?.getCurrent(1)
        if (track != null) {
            // For example, a velocity length of 0.75 gives alpha 0.5, and 1.5 or more gives a
            // fully shown walk pose.
            track.setAlpha(MathUtil.clamp(movementController.velocity.length() / 1.5f, 0f, 1f))
        }
    }


    override fun onExitCleanup() {
        // Until rain or 180 elapsed units, one more random idle clip is queued each time this
        // runs; otherwise the full get-up and walk-home chain is queued once.
        if (!rainStarted && !(elapsed > 180)) {
            // With four entries, nextInt(1, 4) yields 1, 2 or 3, for example 2 picks
            // "coffee/idle2".
            val variant = random.nextInt(1, benchAnims.size)
            val animName = benchAnims[variant]
            enqueueCommand(PlayAnimAction(animName))
        }
        else {
            enqueueCommand(GetUpAction())
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }


    override fun onPreStart() {
        super.onPreStart()
        // The cup skeleton is set up only after it loads, and until then cupSpine is null.
        coffeeActor = loadSkeleton("cup_of_coffee", "idle", 1f) { loadedActor ->
            setupCoffeeActor(loadedActor)
        }
    }

    companion object {

    }
}
