/*
 * Runs the grandma's cow-milking session, from loading the bucket to walking home. onPreStart
 * loads the bucket skeleton and, once the cow has loaded, sets milking and posts "cow_init_milk".
 * onPlace either places her at the milk node or routes her there, then queues the commands that
 * wait for the cow, turn her and play the first animation. AnimationAction adds up milkAmount and
 * drives the bucket. onExitCleanup then queues either one more milk loop or the end-and-go-home
 * sequence. The milking flag is shared by the "end" listener and onLeave, so "cow_finish_milk" is
 * posted only once.
 */
package app.grandma

import app.ixritix.IxriTix
import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.StopMoveCommand
import app.action.WaitDoorBehavior
import kotlin.math.exp
import util.DirectionUtil
import cow.behavior.CowActor
import cow.behavior.CowWanderScript
import events.EventQueue
import rs.lib.mp.spine.SpineObject
import geom.Vector2
import app.behavior.HeadTrackingActor

class GrandmaMilkCow(actor: Grandma) : GrandmaBehavior("grandma_milk_cow", actor),
    EventQueue.EventListener {

    /**
     * This is true from the cow-loaded callback until "cow_finish_milk" is posted, and it stops
     * that event being sent twice.
     */
    private var milking = false
    /**
     * Only the "rain" subscription sets this, and once set it makes onExitCleanup end the session.
     */
    private var rainStarted = false

    // Accumulated milking time; once it exceeds 10 the "end" animation is queued.
    private var milkAmount = 0f

    /**
     * Both setters detach "bucket" whenever their flag changes, so callers clear one side before
     * setting the other to keep one attachment at a time.
     */
    private var bucketRotatedLeft = false
    private var bucketRotatedRight = false

    /**
     * This is assigned in onPreStart and disposed in onLeave, so getBucketSpine fails if used
     * before onPreStart.
     */
    private lateinit var bucketActor: IxriTix

    /**
     * The value "instant_milk" moves her to node 18, uses offset Y 0 and skips straight to milk
     * variant 2; any other value, including null, takes the normal start path.
     */
    private var milkType: String? = null

    private fun getBucketSpine(): SpineObject = bucketActor.spineObject

    private fun getCowActor(): CowActor = gameContext.cow

    /**
     * It returns null when the cow's script is not a CowWanderScript, and WaitCowAction then keeps
     * waiting.
     */
    private fun getCowScript(): CowWanderScript? {
        val actorScript = gameContext.cow.script
        return actorScript as? CowWanderScript
    }

    /**
     * Pairs are start, milk, end, with even indexes giving variant 1 and odd ones variant 2; for
     * example [4] is "milk/end" and [5] is "milk/end2".
     */
    private val animationNames = arrayOf(
        buildAnimationName(1, "start"),
        buildAnimationName(2, "start"),
        buildAnimationName(1, "milk"),
        buildAnimationName(2, "milk"),
        buildAnimationName(1, "end"),
        buildAnimationName(2, "end")
    )

    fun buildAnimationName(trackIndex: Int, name: String): String {
        // Track index 2 selects the "2" suffixed variant, for example "milk/start2"; any other
        // index gives the plain name.
        return "milk/$name" + if (trackIndex == 2) "2" else ""
    }

    /**
     * This picks variant 1 or 2 once per behavior, so start, milk and end all use the same
     * variant.
     */
    private val randomMilkVariant: Int = random.nextInt(2) + 1

    /** The node she milks at: 25, or 18 for instant milk. */
    var milkNode: Int = 25
        private set

    /**
     * During either end animation, walking uses "rotation/0" and non-walk lookups get null instead
     * of the base result.
     */
    override fun findRotationAnim(currentAnim: String, isWalk: Boolean): String? {
        if (currentAnim == animationNames[4] || currentAnim == animationNames[5]) {
            if (isWalk) return "rotation/0"
            return null
        }
        return super.findRotationAnim(currentAnim, isWalk)
    }

    /**
     * Switching into either start animation has no blend time; every other pair uses the base
     * transition.
     */
    override fun getTransitionTime(currentAnim: String, nextAnim: String): Float {
        val startAnims = listOf(animationNames[0], animationNames[1])
        if (startAnims.contains(nextAnim)) return 0f
        return super.getTransitionTime(currentAnim, nextAnim)
    }

    override fun onPreStart() {
        super.onPreStart()
        // The bucket begins on its "empty" animation with a 0.25 default mix, and later steps
        // switch it to "filling" and "full".
        bucketActor = loadSkeleton("bucket", "empty", 1f) { bucket ->
            bucket.spineObject.setDefaultMix(0.25f)
            bucket.spineObject.setAnimation(0, "empty", false)
        }
        getCowActor().whenLoaded { _ ->
            getCowActor().scheduleWander(2)
            milking = true
            scriptQueue.post(EventQueue.Event("cow_init_milk", this, flags))
        }
    }

    /**
     * milkNode is reset to 25 on every placement. With flag 1 she is placed at the spot facing
     * direction 2; otherwise she is hidden, waits for the cow, spawns out of home and routes
     * exactly to the spot. For example, instant milk gives node 18 at (-100, 0), and the normal
     * case gives node 25 at (-150, -1).
     */
    override fun onPlace() {
        milkNode = 25
        // Y defaults to -1 and is reset to 0 only for instant milk at node 18; milkSpotOffset
        // returns the same shared vector, so these writes persist.
        milkSpotOffset().data[1] = -1f
        if (hasFlag(1)) {
            direction = 2
            if (milkType == "instant_milk") {
                milkNode = 18
                milkSpotOffset().data[1] = 0f
            }
            placeAtNode(milkNode, milkSpotOffset().data[0], milkSpotOffset().data[1])
        } else {
            actor.setVisible(false)
            enqueueCommand(WaitCowAction())
            addHomeOutSpawn(2)
            val routeAction = RouteToNodeAction(
                milkNode,
                Vector2(milkSpotOffset().data[0], milkSpotOffset().data[1]),
                true
            )
            routeAction.exact = true
            enqueueCommand(routeAction)
            enqueueCommand(StopMoveCommand())
        }

        // The instant path waits for the cow again, since the flag-1 path had no wait, and puts
        // the bucket on slot 3 at once. The normal path keeps the bucket on the left until the
        // start animation's "on" event.
        if (milkType == "instant_milk") {
            enqueueCommand(WaitCowAction())
            enqueueCommand(TurnToCowAction())
            enqueueCommand(AnimationAction("milk", 2))
            setBucketRotatedLeft(false)
            setBucketRotatedRight(true)
        } else {
            enqueueCommand(TurnToCowAction())
            enqueueCommand(AnimationAction("start", randomMilkVariant))
            setBucketRotatedLeft(true)
        }

        scriptQueue.subscribe("rain", this)
    }

    fun milkSpotOffset(): Vector2 {
        // The X offset is tied to milkNode, so it must be read after milkNode is set: node 18
        // uses -100, every other node -150.
        spotOffset.data[0] = if (milkNode == 18) -100f else -150f
        return spotOffset
    }

    private val spotOffset = Vector2(0f)

    init {
        movementController.enabled = true
    }

    /**
     * Every subscribed event is forwarded, but only "rain" changes state.
     */
    override fun onEvent(event: EventQueue.Event) {
        handleRainEvent(event)
    }

    fun handleRainEvent(event: EventQueue.Event) {
        val type = event.name
        if (type == "rain") {
            rainStarted = true
        }
    }

    /**
     * Clearing both bucket flags detaches the held bucket before the bucket skeleton is disposed;
     * the sticky "grandma_milking" is removed so later listeners do not see a stale session.
     */
    override fun onLeave() {
        setBucketRotatedLeft(false)
        setBucketRotatedRight(false)
        bucketActor.dispose()
        if (milking) {
            milking = false
            scriptQueue.post(EventQueue.Event("cow_finish_milk", this))
        }
        scriptQueue.remove("grandma_milking")
        scriptQueue.unsubscribe(this)
    }

    /**
     * Rain or more than 10 units of milk time ends the session: end animation, walk to node 2,
     * wait at the door, go home, finish. Otherwise one more milk animation is queued; for instant
     * milk it is always variant 2.
     */
    override fun onExitCleanup() {
        if (rainStarted || milkAmount > 10f) {
            enqueueCommand(AnimationAction("end", randomMilkVariant))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            return
        }
        if (milkType == "instant_milk") {
            enqueueCommand(AnimationAction("milk", 2))
        } else {
            enqueueCommand(AnimationAction("milk", randomMilkVariant))
        }
    }

    private fun setBucketRotatedRight(rotated: Boolean) {
        // The cast fails with IllegalStateException if the actor is not a HeadTrackingActor, even
        // when the flag would not change.
        val headActor = actor as? HeadTrackingActor ?: error("Check failed.")
        if (bucketRotatedRight == rotated) return
        bucketRotatedRight = rotated
        // True attaches the bucket in slot 3 at offset (0, 30) after setting its item slot, and
        // false only detaches it.
        if (rotated) {
            headActor.detachItem("bucket")
            headActor.setItemSlot("bucket", "bucket")
            headActor.attachItem(0, 3, "bucket", null, 0f, 1f, Vector2(0f, 30f))
        } else {
            headActor.detachItem("bucket")
        }
    }

    private fun setBucketRotatedLeft(rotated: Boolean) {
        val headActor = actor as? HeadTrackingActor ?: error("Check failed.")
        if (bucketRotatedLeft == rotated) return
        bucketRotatedLeft = rotated
        // The left side uses slot 1 at offset (0, -30) and sets no item slot.
        if (rotated) {
            headActor.detachItem("bucket")
            headActor.attachItem(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            headActor.detachItem("bucket")
        }
    }

    /**
     * This must be called before onPlace, because onPlace reads milkType to choose the node, the
     * offset and the first animation.
     */
    fun setMilkType(type: String?) {
        milkType = type
    }

    // -------------------------------------------------------------------------
    // Inner class: TurnToCowAction
    // -------------------------------------------------------------------------

    inner class TurnToCowAction : ActorCommand() {
        private val turnName = "turnToCow"

        override fun describe(): String = turnName

        override fun start() {
            // She milks from behind the cow (the start animation eases her there), so she faces
            // it by facing the cow's own direction; the walk callback is posted to the thread
            // queue so complete() runs outside the animation callback.
            if (getCowActor().direction != direction) {
                direction = DirectionUtil.opposite(direction)
                runOrCallback(true, "walk/0") {
                    landscapeView.threadController.post {
                        complete()
                    }
                }
            } else {
                // When she already matches the cow's direction there is no walk, so the sticky
                // event is posted at once.
                complete()
            }
        }

        /**
         * A sticky "grandma_milking" event lets later listeners see that milking is under way;
         * onLeave clears it.
         */
        override fun complete() {
            scriptQueue.post(
                EventQueue.Event("grandma_milking", this@GrandmaMilkCow, isSticky = true)
            )
            super.complete()
        }
    }

    // -------------------------------------------------------------------------
    // Inner class: WaitCowAction
    // -------------------------------------------------------------------------

    inner class WaitCowAction : ActorCommand() {
        private val waitName = "waitCow"

        override fun describe(): String = waitName

        override fun start() {
            // no-op
        }

        /**
         * The check runs every update until the cow spine is loaded and its script reports
         * milkReady; if that never happens the command never completes.
         */
        override fun update(dt: Float) {
            val cowScript = getCowScript()
            if (getCowActor().spineObject.isLoaded && cowScript != null
                && cowScript.milkReady
            ) {
                complete()
            }
        }
    }

    // -------------------------------------------------------------------------
    // Inner class: AnimationAction
    // -------------------------------------------------------------------------

    inner class AnimationAction(
        private val animName: String,
        private val trackIndex: Int
    ) : ActorCommand() {
        private val actionType = "action"

        override fun describe(): String = actionType

        override fun start() {
            // play may return null, so each listener is attached only through the safe call.
            val track = trackManager.play(0, buildAnimationName(trackIndex, animName), loop = false)
            when (animName) {
                "start" -> {
                    villageLandscape.landscapeInfo.setGmtTimestamp("cow_milking_timestamp")
                    setBucketRotatedLeft(false)
                    // At the "on" event the bucket moves from the left attachment to slot 3.
                    track?.setListener { state, trackIdx, entry, eventName ->
                        if (eventName == "on") {
                            setBucketRotatedRight(true)
                        }
                    }
                }
                "end" -> track?.setListener { state, trackIdx, entry, eventName ->
                    if (eventName == "off") {
                        // At the "off" event the slot-3 bucket is detached; the end's
                        // waitTrackThen step later reattaches it on the left.
                        setBucketRotatedRight(false)
                    }
                    // This shares the milking flag with onLeave, so "cow_finish_milk" is
                    // dispatched at most once whichever path ends the session first.
                    if (milking) {
                        milking = false
                        scriptQueue.post(
                            EventQueue.Event("cow_finish_milk", this@GrandmaMilkCow)
                        )
                    }
                }
                "milk" -> track?.setListener { state, trackIdx, entry, eventName ->
                    if (trackIdx == 5 && eventName == "milk") {
                        // The file is one of three picked at random, for example "milking_2.ogg",
                        // and only "milk" events on track index 5 play it.
                        val soundFile = "milking_" + (random.nextInt(3) + 1) + ".ogg"
                        val so = gameContext.getSoundManager().getSound(soundFile)
                        stateInfo.startSound(so)
                    }
                }
            }
        }

        override fun update(dt: Float) {
            if (animName == "milk") {
                // Only milk animations add to the total, so start and end time never counts toward
                // the limit of 10.
                milkAmount += dt
            }
            // When track 0 finishes, "end" flips her direction, returns the bucket to the left and
            // shows it "full". "start" plays "filling" at timeScale duration/10, so it lasts 10
            // units; for example, a 2.5 duration runs at 0.25.
            waitTrackThen(0, dt) {
                if (animName == "end") {
                    direction = DirectionUtil.opposite(direction)
                    setBucketRotatedLeft(true)
                    getBucketSpine().setAnimation(0, "full", false)
                } else if (animName == "start") {
                    val track = getBucketSpine().setAnimation(0, "filling", false)
                    track.timeScale = track.trackDuration / 10f
                }
            }
            if (animName == "start") {
                // The side is -80 when the cow faces direction 2 and +80 otherwise.
                val offsetX = if (getCowActor().direction == 2) -80f else 80f
                // Ease towards a spot beside the cow
                val worldX = actor.worldX
                val targetX = getCowActor().worldX + offsetX
                // Each frame multiplies her remaining gap by exp(-dt); for example, a 100 gap with
                // dt 0.5 shrinks to about 60.7, so she nears the spot without overshooting.
                actor.worldX = targetX + (worldX - targetX) * exp(-dt * 1f)
            }
        }
    }

    companion object
}
