/*
 * Runs grandpa's lawn-mowing scene: he walks out to node 0 with a random offset, optionally after
 * a "forgot something" trip back home, then mows lines back and forth until rain or 180 elapsed
 * units pass. Mowing advances him only in one window of each mow cycle, through the speedFunction
 * installed in init. MowAction pushes him along and stops after a set distance, and onExitCleanup
 * chooses the next step by comparing his x with lastLinePos, which BeginLineAction stores. The
 * mower is loaded as a skeleton in onPreStart and is attached to or detached from his hand as the
 * scene goes on.
 */
package app.scene.grandpa

import app.ixritix.IxriTix
import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.StopMoveCommand
import app.action.DelayCommand
import app.action.WaitDoorBehavior
import kotlin.math.sqrt
import util.DirectionUtil
import events.EventQueue
import geom.Vector2

class GrandpaMow(actor: IxriTix) : GrandpaBase("grandpa_mow", actor), EventQueue.EventListener {
    /**
     * Set only by a "rain" event; it ends any running MowAction and sends onExitCleanup down the
     * going-home branch.
     */
    private var rainStarted = false
    private var mowerShown = false
    /**
     * Where the current MowAction started; the action measures its x distance from here.
     */
    private var mowTarget = Vector2(0f, 0f)
    /**
     * Start of the current mowing line, which onExitCleanup uses to decide when to turn around.
     */
    private var lastLinePos = Vector2(0f, 0f)

    init {
        human.isHeadActive = true
        // Every speed lookup for the actor goes through getMowSpeed while this scene is set up.
        this.actor.speedFunction = { name: String, baseSpeed: Float ->
            getMowSpeed(name, baseSpeed)
        }
    }


    // While mowing, the actor only moves during part of each mow cycle.
    private fun getMowSpeed(name: String, baseSpeed: Float): Float {
        var speed = Float.NaN
        // Throws IllegalStateException if track 0 has no current entry.
        val track = checkNotNull(spineObject.state.getCurrent(0))
        val progress = track.trackTime / track.trackDuration
        // The fraction through the current loop, for example trackTime 3.7 with duration 2 gives
        // progress 1.85 and phase 0.85.
        val phase = progress % 1
        if (name == "mow/mow") {
            speed = 0f
            // Outside this window "mow/mow" yields speed 0, and any other animation name returns
            // NaN.
            if ((phase >= 0.59574467f) && (phase <= 0.85106385f)) {
                speed = actor.walkRange * 0.4f
            }
        }
        return speed
    }

    private fun playForgotSequence() {
        addHomeOutSpawn()
        // When he is tired and his hands are free, he stretches first.
        if (moodState.isTired && (!human.hasItemInHand())) {
            enqueueCommand(StretchAnimation())
        }
        enqueueCommand(StopMoveCommand())
        enqueueCommand(PlayAnimationAction("mini_scene/forgot_something"))
        // After the forgot clip he turns to direction 1, goes back indoors, and waits; onUpdate
        // then queues the walk out again.
        enqueueCommand(TurnAction(1))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        enqueueCommand(DelayCommand(1000))
    }


    private fun setMowerShown(v: Boolean) {
        // Unlike the cup in the coffee scene, no same-state guard exists, so each true call
        // attaches the mower again.
        mowerShown = v
        if (v) {
            // The attach offset and angle both use the same -162 rotation.
            val offset = Vector2(-7f, 90f).rotate(-162f)
            human.attachItem(0, 0, "mower", null, 0f, -1f, offset, Vector2(0f), 0f, -162f)
        } else {
            human.detachItem("mower")
        }
    }


    override fun findRotationAnim(walkAnim: String, oneMore: Boolean): String? {
        when (walkAnim) {
            "mow/mow", "mow/mow_sweat" -> {
                return if (oneMore) "mow/rotation" else null
            }
            "mini_scene/forgot_something", "mow/mow_finish2" -> {
                return if (oneMore) "rotation/0" else null
            }
        }
        return super.findRotationAnim(walkAnim, oneMore)
    }


    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving "mow/mow_finish2" always blends over 0.1, and entering "mow/mow_start2" is
        // instant.
        if (arrayOf("mow/mow_finish2").contains(cur)) {
            return 0.1f
        }
        if (arrayOf("mow/mow_start2").contains(next)) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }


    override fun onEnter() {
        super.onEnter()
        scriptQueue.unsubscribe(this)
        setMowerShown(false)
    }


    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // From "mow/mow_finish2" only the two diagonal walks get a turning clip, and any other
        // next clip gets none, not the base class's.
        if (cur == "mow/mow_finish2") {
            if (next == "walk/diagonal_walk_45") {
                return arrayOf("rotation_walk/0_to_45")
            }
            else if (next == "walk/diagonal_walk_from_45") {
                return arrayOf("rotation_walk/0_to_back45")
            }
            return null
        }
        return super.getTransitionAnimations(cur, next)
    }


    /**
     * Completes at once in start, so it takes no time in the command queue.
     */
    inner class ShowMowerAction(private val visible: Boolean) : ActorCommand() {
        private val label = "showMower"


        override fun describe(): String {
            return label
        }


        override fun start() {
            setMowerShown(visible)
            complete()
        }
    }


    fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }


    override fun onEvent(it: Any) {
        onRainEvent(it as EventQueue.Event)
    }


    override fun onUpdate() {
        // The factor lies in [0.4, 0.6), so he stops 40% to 60% of the way along the vector from
        // node 2 to node 0, measured from node 0.
        val factor = random.nextFloat() * 0.2f + 0.4f
        val offset = nodes.getNode(0).position.sub(nodes.getNode(2).position).scale(factor)
        if (hasFlag(1)) {
            placeAtNodeWithOffset(0, offset.copy())
            direction = 2
        }
        else {
            // nextInt(5) gives 0 about one time in five, which queues the forgot trip before the
            // walk out.
            val choice = random.nextInt(5)
            if (choice == 0) {
                playForgotSequence()
            }
            enqueueCommand(ShowMowerAction(true))
            addHomeOutSpawn()
            if (moodState.isTired && (!human.hasItemInHand())) {
                enqueueCommand(StretchAnimation())
            }
            enqueueCommand(MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET).apply { this.offset = Vector2(offset.copy()) })
            enqueueCommand(TurnAction(2))
        }
        super.onUpdate()
        scriptQueue.subscribe("rain", this)
    }


    /**
     * Completes at once after storing his position as the start of a new line.
     */
    inner class BeginLineAction : ActorCommand() {
        private val label = "beginLine"


        override fun describe(): String {
            return label
        }


        override fun start() {
            lastLinePos = worldPosition
            complete()
        }
    }


    /**
     * Mows until he is mows units in x from where the action started, or until rain or 180 elapsed
     * units.
     */
    inner class MowAction(mows: Int) : ActorCommand() {
        private val count = mows
        private val label = "mows(" + mows + ")"


        override fun describe(): String {
            return label
        }


        override fun start() {
            mowTarget = worldPosition
            trackManager.play(0, "mow/mow", true)
        }


        override fun update(dt: Float) {
            val dir = DirectionUtil.sign(direction)
            val speed = actor.currentSpeed
            // When getMowSpeed returns 0 in the idle part of the cycle, a fixed acceleration of 6
            // is used instead of the controller's own.
            val accel = if (speed > 0) movementController.acceleration else 6f
            movementController.applyForce(Vector2(speed * dir, 0f), accel, dt)
            val currentX = actor.getWorldX()
            val goal = mowTarget.data[0]
            val diff = currentX - goal
            val dist = Math.abs(diff)
            // For example, with count 150 and a start at x 400, the action completes once x
            // reaches 550 or 250.
            if (rainStarted || (elapsed > 180) || (dist >= count)) {
                complete()
            }
        }
    }


    override fun onTick(dt: Long) {
        super.onTick(dt)
    }


    override fun onExitCleanup() {
        val animation = actor.trackNames[0]
        // True only while track 0 is on the "mow/mow" loop, so the first run after walking out
        // takes the start-mowing branch.
        val mowing = arrayOf("mow/mow").contains(animation)
        if (!rainStarted && !(elapsed > 180)) {

            // The sweat chance rises as energy falls, for example energy 0.75 gives sqrt(0.25), a
            // 0.5 chance.
            val sweatRate = sqrt(1f - moodState.energy)
            val sweat = random.nextFloat() < sweatRate
            if (mowing) {
                val diff = actor.getWorldX() - lastLinePos.data[0]
                // He turns once the line exceeds 125 units, for example a line start at x 400 and
                // a current x of 560 give diff 160, so he turns to direction 1 and starts a new
                // line.
                if ((diff > 0) && (Math.abs(diff) > 125)) {
                    if (sweat) {
                        enqueueCommand(PlayAnimationAction("mow/mow_sweat"))
                    }
                    enqueueCommand(TurnAction(1))
                    enqueueCommand(BeginLineAction())
                    enqueueCommand(MowAction(150))
                }
                else if ((diff < 0) && (Math.abs(diff) > 125)) {
                    if (sweat) {
                        enqueueCommand(PlayAnimationAction("mow/mow_sweat"))
                    }
                    enqueueCommand(TurnAction(2))
                    enqueueCommand(BeginLineAction())
                    enqueueCommand(MowAction(150))
                }
                else {
                    if (sweat) {
                        enqueueCommand(MowAction(75))
                        enqueueCommand(PlayAnimationAction("mow/mow_sweat"))
                        enqueueCommand(MowAction(75))
                    }
                    else {
                        enqueueCommand(MowAction(150))
                    }
                }
            }
            else {
                // Before the start clip the held mower is detached, and a new line begins at his
                // current position.
                enqueueCommand(ShowMowerAction(false))
                enqueueCommand(PlayAnimationAction("mow/mow_start2"))
                enqueueCommand(BeginLineAction())
                if (sweat) {
                    enqueueCommand(MowAction(75))
                    enqueueCommand(PlayAnimationAction("mow/mow_sweat"))
                    enqueueCommand(MowAction(75))
                }
                else {
                    enqueueCommand(MowAction(150))
                }
            }
        }
        else {
            // The finish clip plays first, and then the mower is shown in his hands for the walk
            // home.
            enqueueCommand(PlayAnimationAction("mow/mow_finish2"))
            enqueueCommand(ShowMowerAction(true))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }


    override fun onPreStart() {
        super.onPreStart()
        // The loaded mower skeleton is not stored, unlike the coffee cup.
        loadSkeleton("mower", "animation", 1f)
    }

    companion object {

    }
}
