/*
 * Runs grandpa's painting outing in two variants: variant 1 uses the Mona Lisa animations and may
 * hand control to a paired MonaLisaScene with grandma, and any other variant uses the summer-tree
 * set. onEnter settles the variant through a request/response exchange on the script queue, then
 * places or routes the actor to its easel node. onExitCleanup queues the painting sequence as
 * ArtistAction commands, followed by the walk home. ArtistAction plays one animation once on track
 * 0 and waits for that track. The `variant`, `interactionResponse` and `monalisaStart` fields are
 * shared between these steps.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.scene.MonaLisaScene
import app.scene.ScriptPairScenario
import app.ixritix.IxriTix
import geom.Vector2
import rs.core.log
import events.EventQueue
import events.EventQueue.EventListener
import hashing.Hashing
import common.Config
import util.DirectionUtil

class ArtistScene(actor: IxriTix, variant: Int): GrandpaBase("grandpa_artist", actor), EventListener {
    private var variant: Int = variant
    /**
     * Written only by handleEvent when grandma answers. A value of 1 starts MonaLisaScene and
     * keeps variant 1 in onEnter; 0 lets the scene fall back to variant 0 unless flag 2 is set.
     */
    private var interactionResponse = 0
    /**
     * True while the most recently started ArtistAction was artist/monalisa/start; the next
     * ArtistAction uses it to turn the actor once.
     */
    private var monalisaStart = false

    /**
     * Runs one animation, not looping, on track 0; update defers to waitTrackThen on that same
     * track.
     */
    inner class ArtistAction(private val actionId: String): ActorCommand() {
        private val description = "action($actionId)"
        override fun describe(): String = this.description

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }

        override fun start() {
            // All three velocity components are zeroed, so the actor keeps no motion from a
            // preceding walk while the animation plays.
            this@ArtistScene.movementController.velocity.data.apply {
                this[2] = 0f
                this[0] = 0f
                this[1] = 0f
            }
            // For example, starting artist/monalisa/start sets the flag; the next action then
            // reverses direction, and the flag is recomputed from that action's own id.
            if (this@ArtistScene.monalisaStart) {
                this@ArtistScene.monalisaStart = false
                this@ArtistScene.direction = DirectionUtil.opposite(this@ArtistScene.direction)
            }
            this@ArtistScene.monalisaStart = this.actionId == "artist/monalisa/start"
            this@ArtistScene.trackManager.play(0, this@ArtistAction.actionId, false)
        }
    }
    init {
        pseudoZTime = 1.2f
        this.endOffset = 0.1f

        // The names listed here are the same six that isWalkAnim checks, and both lists must
        // change together. Each gets walkRange times walkScale, and any other name gets Float.NaN.
        this.actor.speedFunction = { name, n ->
            when (name) {
                "artist/walk", "artist/diagonal_walk_45",
                "artist/diagonal_walk_from_45", "artist/monalisa/diagonal_walk_from_45",
                "artist/summer_tree/walk2", "artist/monalisa/walk2" ->
                    this.actor.walkRange * this.actor.walkScale
                else -> Float.NaN
            }
        }
    }

    /**
     * Applies only while the actor's default animation is walk. Example: mirrored at 10° with
     * direction 1 keeps artist/walk, and any other direction picks the variant's walk2. Mirrored
     * at 30° gives diagonal_walk_45 in both variants. Unmirrored at 30° gives the variant's
     * diagonal_walk_from_45.
     */
    override fun getAnimationByAngle(angle: Float, mirrored: Boolean): String {
        var animName: String
        if (this.actor.defaultAnimation == "walk") {
            animName = "artist/walk"
            if (mirrored) {
                if (angle < 20f) {
                    if (this.direction != 1) {
                        animName = if (variant == 1) "artist/monalisa/walk2" else "artist/summer_tree/walk2"
                    }
                } else animName = "artist/diagonal_walk_45"
            } else {
                if (angle < 20f) {
                    animName = "artist/walk"
                } else {
                    animName = if (variant == 1) "artist/monalisa/diagonal_walk_from_45" else "artist/diagonal_walk_from_45"
                }
            }
        } else {
            animName = super.getAnimationByAngle(angle, mirrored)
        }
        return animName
    }

    /**
     * Walk animations ignore `scale` and use walkScale directly.
     */
    override fun getSpeedFactor(scale: Int, name: String): Float {
        if (this.isWalkAnim(name)) {
            return this.actor.walkScale
        }
        return super.getSpeedFactor(scale, name)
    }

    private fun isWalkAnim(animName: String): Boolean {
        return animName == "artist/walk" ||
                animName == "artist/summer_tree/walk2" ||
                animName == "artist/monalisa/walk2" ||
                animName == "artist/diagonal_walk_45" ||
                animName == "artist/monalisa/diagonal_walk_from_45" ||
                animName == "artist/diagonal_walk_from_45"
    }

    /**
     * Only index 1 is accepted; any other index fails `require` with IllegalArgumentException.
     */
    override fun getAnimPair(i: Int): Pair<String, String> {
        require(i == 1)
        return Pair("artist/home_out", "artist/home_out")
    }

    /**
     * A zero return gives the pair no transition time. Every pair not listed falls through to the
     * base class.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "" && next == "artist/start") return 0f
        if (next == "artist/home_out") return 0f
        if (next == "artist/summer_tree/home_in" ||
                next == "artist/monalisa/home_in") return 0f;
        if (cur == "artist/summer_tree/finish" && next == "artist/summer_tree/walk2") {
            return 0f;
        }
        if (cur == "artist/monalisa/finish" && next == "artist/monalisa/diagonal_walk_from_45") {
            return 0f;
        }
        if (cur == "artist/summer_tree/finish" && next == "artist/diagonal_walk_from_45") {
            return 0f;
        }
        if (cur == "artist/monalisa/start") return 0f
        if (cur == "artist/monalisa/finish" ||
                next == "artist/monalisa/finish") return 0f
        return super.getTransitionTime(cur, next)
    }

    companion object {
        /**
         * onExitCleanup reads the two summer lists at indices 0 through 5, so each must hold at
         * least six names.
         */
        private val summerPaintAnims = Hashing.numberedNames("artist/summer_tree/paint_", 6, 1)
        private val summerIdleAnims = Hashing.numberedNames("artist/summer_tree/idle_", 6, 1)
        val monalisaPaintAnims = Hashing.numberedNames("artist/monalisa/paint_", 6, 1)
        val monalisaIdleAnims = Hashing.numberedNames("artist/monalisa/idle_", 7, 1)
    }

    override fun onDispose() {
        super.onDispose()
        // Removes this listener from the script queue when the scene is disposed.
        this.scriptQueue.unsubscribe(this)
    }

    /**
     * Only interaction_response events are handled, and only when they come from grandma's script;
     * `event.script` must be non-null, or checkNotNull throws IllegalStateException. A value of 1
     * replaces the current command with a MonaLisaScene pairing the two, in start mode NONE.
     */
    fun handleEvent(event: EventQueue.Event) {
        if (Config.isDebug && this.debugLogging) log("===" + this.actor.name + ".onEvent(" + event.name + ")")
        if (event.name == "interaction_response") {
            val other = checkNotNull(event.script)
            if (other.actor != this.gameContext.grandma) return
            this.interactionResponse = event.value
            if (this.interactionResponse == 1) {
                this.currentCommand = MonaLisaScene(this, other, ScriptPairScenario.ScriptStartMode.NONE)
            }
        }
    }

    override fun onEvent(event: Any) {
        handleEvent(event as EventQueue.Event)
    }

    override fun onEnter() {
        var offset: Vector2
        var nodeIndex = 0
        // The request is dispatched synchronously and any response is read right away; later
        // answers of hers (to the dog) are not his. Without flag 2 or a response, it falls back to
        // the summer-tree variant.
        if (this.variant == 1) {
            this.scriptQueue.subscribe("interaction_response", this)
            this.scriptQueue.post(EventQueue.Event("interaction_request", this, this.flags))
            this.scriptQueue.unsubscribe("interaction_response", this)
            if (!this.hasFlag(2) && this.interactionResponse == 0) {
                this.variant = 0
            }
        }
        // Variant 1 stands at node 7 with offset (0, -20). Variant 0 stands at node 0, shifted by
        // 40% of the vector from node 2 to node 0. Example: node 0 at (100, 0) and node 2 at (0,
        // 0) give offset (40, 0).
        if (this.variant == 1) {
            offset = Vector2(0f, -20f)
            nodeIndex = 7
        } else {
            val frontFacing = this.nodes.getNode(0).position
            val other = this.nodes.getNode(2).position
            offset = frontFacing.sub(other).copy().scale(0.4f)
        }
        // With flag 1 the actor is placed directly, facing direction 1. Otherwise it spawns
        // through the home-out pair and walks there, going by way of node 9 first in variant 1.
        if (this.hasFlag(1)) {
            this.direction = 1
            this.placeAtNodeWithOffset(nodeIndex, offset.copy())
        } else {
            this.addHomeOutSpawn(1)
            if (this.variant == 1) {
                this.enqueueCommand(RouteToNodeAction(9))
            }
            this.enqueueCommand(RouteToNodeAction(nodeIndex, offset.copy(), true))
        }
    }

    override fun onExitCleanup() {
        // A current command that has not finished gets start() called once more before it is
        // dropped.
        if (this.currentCommand?.isFinished() == false) {
            this.currentCommand?.start()
        }
        this.currentCommand = null
        if (this.variant == 0) {
            this.enqueueCommand(ArtistAction("artist/start"))
            // Each of the six steps has a one-in-three chance of an idle before its paint
            // animation. Variant 0 therefore queues between 8 and 14 ArtistActions, counting start
            // and finish.
            for (i in 0 .. 5) {
                if (this.random.nextInt(3) == 0) {
                    this.enqueueCommand(ArtistAction(summerIdleAnims[i]))
                }
                this.enqueueCommand(ArtistAction(summerPaintAnims[i]))
            }
            this.enqueueCommand(ArtistAction("artist/summer_tree/finish"))
        }
        // Both variants then walk to node 2, wait at the door, play the variant's home_in pair
        // through an inactive arrival state, and finish.
        this.enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
        this.enqueueCommand(WaitDoorBehavior())
        val arrivalState = GrandpaActor.GrandpaArrivalState(this.grandpa).apply {
            this.isActive = false
            this.animPair = (if (this@ArtistScene.variant == 1) Pair("artist/monalisa/home_in", "artist/home_in") else Pair("artist/summer_tree/home_in", "artist/home_in"))
        }
        this.enqueueCommand(arrivalState)
        this.enqueueCommand(FinishBehavior())
    }
}
