/*
 * Drives a dog through a fetch routine in reply to named script events. registerEvents subscribes
 * the behavior to the script queue, and onEvent passes each event to handleFetchEvent. Each event
 * name queues a fixed run of commands and callbacks on the command queue. The inner command
 * classes play animation tracks and set dogActor.stick, and they call back into handleFetchEvent
 * with a catch event. At the start of each run stickReturned is cleared, and the run's last queued
 * callback sets it again. stickCatchable arms the catch, so each arming accepts at most one catch.
 */
package app.dog

import app.action.ActorCommand
import app.action.DelayCommand
import app.action.GoCommand
import app.action.ModeCommand
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.SetBusyCommand
import app.action.StartMoveCommand
import app.action.StayBehavior
import app.action.StopMoveCommand
import app.color.ColorTransform
import events.EventQueue
import math.Constants
import geom.Vector2
import app.scene.grandpa.DogFetchScene
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import app.util.CooldownTimer
import kotlin.math.exp
import poses.AnimalBehavior
import rs.core.event.Signal

class DogFetchBehavior(dog: DogActor) : DogBehavior(dog), EventQueue.EventListener {
    /**
     * Set to true by JumpState and TakeStickState when they start, and cleared by onSetState and
     * by an accepted catch. While it is false, "dog_fetch_catch" does nothing.
     */
    private var stickCatchable = false
    /**
     * Readable from outside but written only here. It is false while a fetch run is queued and
     * becomes true when that run's final callback executes.
     */
    var stickReturned = false
        private set
    /**
     * Dispatched once for each accepted catch, never for catch events that arrive while the catch
     * is not armed.
     */
    var catchEvent = Signal()
        private set
    /** The offset the script starts with; the jump puts it back. */
    private val startOffset = offset.copy()
    /**
     * Its readiness decides which opening steps "dog_fetch_go_to_initial" queues.
     */
    private val stickCooldown = CooldownTimer(1)
    private var sausageVisible = true

    /**
     * Null whenever grandpa's current script is not a DogFetchScene, so every caller null-checks
     * it.
     */
    private val fetchScript: DogFetchScene?
        get () = this.gameContext.grandpa.script as? DogFetchScene
    private val stickView: IxriTix?
        get () = fetchScript?.stickSprite
    
    /**
     * Shows or hides the sausage slot through alpha alone: true gives alpha 1 and false gives
     * alpha 0. The slot itself stays attached either way.
     */
    private fun setSausageVisible(visible: Boolean) {
        this.sausageVisible = visible
        val ct = if(visible) 1f else 0f
        val colorTransform = ColorTransform.fromAlpha(ct)
        this.spineObject.setSlotColorTransform("Dog_profile-sausage_1", colorTransform)
    }

    override fun onSetState(v: ActorCommand) {
        // Cleared before the base state change runs, so an interrupting command disarms any catch
        // that was pending.
        this.stickCatchable = false
        super.onSetState(v)
    }

    fun handleFetchEvent(event: EventQueue.Event) {
        // Names with no branch fall through and have no effect. That includes "dog_fetch", which
        // registerEvents subscribes to.
        when (event.name) {
            "dog_fetch_sausage" -> {
                // After a one-second delay the dog walks, marked busy, to the left mouth point,
                // eats the sausage, and only then reports the stick as returned.
                this.stickReturned = false
                this.enqueueCommand(DelayCommand(1000))
                this.enqueueCommand(SetBusyCommand(true))
                this.enqueueCommand(ModeCommand("walk"))
                this.enqueueCommand(GoCommand(1, Vector2(DogFetchScene.mouthOffsetLeftX, 27f)))
                this.enqueueCommand(SetBusyCommand(false))
                this.enqueueCommand(EatSausageState())
                this.enqueueCallback { this.stickReturned = true }
            }
            "dog_fetch_pet" -> {
                // The head is locked for the length of the petting and released afterwards.
                this.enqueueCommand(AllowHead(false))
                this.enqueueCommand(Pet())
                this.enqueueCommand(AllowHead(true))
            }
            "dog_fetch_finish" -> {
                // The stick leaves the slot in every case, but finish runs only while the dog is
                // still happy. Since happy is cleared here, a repeated finish event only removes
                // the slot again.
                this.actor.removeActorFromSlot("stick", "Stick-stick")
                if (!this.dogActor.happy) {
                    return
                }
                this.dogActor.happy = false
                this.dogActor.stick = 0f
                this.finish()
            }
            "dog_fetch_catch" -> {
                // After dispatching, the catch disarms at once, so the repeated catch events sent
                // from the update loops of JumpState and TakeStickState become no-ops until
                // something arms it again.
                if (this.stickCatchable) {
                    this.catchEvent.dispatch()
                    this.stickCatchable = false
                    this.dogActor.stick = 1f
                }
            }
            "dog_fetch_jump" -> {
                // Jump, catch and carry: JumpState arms the catch, the dog walks busy to (-90,
                // 27), stops, and PutStickState drops the stick there.
                this.stickReturned = false
                this.enqueueCommand(DelayCommand(1500))
                this.enqueueCommand(JumpState())
                this.enqueueCommand(SetBusyCommand(true))
                this.enqueueCommand(GoCommand(1, Vector2(-90f, 27f)))
                this.enqueueCommand(SetBusyCommand(false))
                this.enqueueCommand(StopMoveCommand())
                this.enqueueCommand(PutStickState())
                this.enqueueCallback { this.stickReturned = true }
            }
            "dog_fetch_throwover_start" -> {
                // event.value gives the stick's horizontal distance, and toStick moves to its
                // negative. For example, a value of 120 gives an offset of (-120, 30).
                this.stickReturned = false
                this.enqueueCommand(DelayCommand(750))
                this.enqueueCommand(AllowHead(false))
                this.enqueueCommand(WaitTail())
                this.enqueueCommand(WaitHead())
                this.enqueueCommand(TurnToRun(0))
                // Each MOVE_OFFSET MoveAction gets its target in offset after it is built and
                // before it is queued.
                val toThrower = MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET)
                toThrower.offset = Vector2(0f, 30f)
                this.enqueueCommand(toThrower)
                this.enqueueCommand(StayBehavior(false))
                val toStick = MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET)
                toStick.offset = Vector2(-event.value.toFloat(), 30f)
                this.enqueueCommand(toStick)
                // TakeStickState arms the catch and pulls the stick toward the dog until the catch
                // fires.
                this.enqueueCommand(TakeStickState())
                this.enqueueCommand(AllowHead(true))
                this.enqueueCommand(TurnToRun(1))
                val backToThrower = MoveAction(23, MoveAction.MoveMode.MOVE_OFFSET)
                backToThrower.offset = Vector2(0f, 30f)
                this.enqueueCommand(backToThrower)
                // The busy flag brackets only the final move to the drop point, just as the
                // sausage and jump runs bracket their GoCommand.
                this.enqueueCommand(SetBusyCommand(true))
                val toDropPoint = MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET)
                toDropPoint.offset = Vector2(-90f, 27f)
                this.enqueueCommand(toDropPoint)
                this.enqueueCommand(SetBusyCommand(false))
                this.enqueueCommand(StopMoveCommand())
                this.enqueueCommand(PutStickState())
                this.enqueueCallback { this.stickReturned = true }
            }
            "dog_fetch_go_to_initial" -> {
                this.stickReturned = false
                this.enqueueCommand(AllowHead(false))
                // Only when the cooldown is ready does the dog step aside, turn left and start
                // moving first; otherwise it settles its tail and head and turns to run left before
                // the shared return path.
                if (this.stickCooldown.isReady()) {
                    val stepAside = MoveAction(1, MoveAction.MoveMode.MOVE_OFFSET)
                    stepAside.offset = Vector2(0f, 27f)
                    this.enqueueCommand(stepAside)
                    this.enqueueCommand(WaitTail())
                    this.enqueueCommand(WaitHead())
                    this.enqueueCommand(TurnAction(1))
                    this.enqueueCommand(StartMoveCommand(true))
                } else {
                    this.enqueueCommand(WaitTail())
                    this.enqueueCommand(WaitHead())
                    this.enqueueCommand(TurnToRun(0))
                }
                // The shared return path: move, settle tail and head, turn, then a final settle
                // move and the sit animation before the stick counts as returned.
                val returnMove = MoveAction(5, MoveAction.MoveMode.MOVE_OFFSET)
                returnMove.offset = Vector2(0f, 30f)
                this.enqueueCommand(returnMove)
                this.enqueueCommand(WaitTail())
                this.enqueueCommand(WaitHead())
                this.enqueueCommand(TurnAction(2))
                this.enqueueCommand(StayBehavior(false))
                val settleMove = MoveAction(0, MoveAction.MoveMode.MOVE_OFFSET)
                settleMove.offset = Vector2(0f, 30f)
                this.enqueueCommand(settleMove)
                this.enqueueCommand(PlayAnimationAction("sit/start", true))
                this.enqueueCommand(AllowHead(true))
                this.enqueueCallback { this.stickReturned = true }
            }
        }
    }
    
    /**
     * An event that is not an EventQueue.Event makes this cast throw ClassCastException.
     */
    override fun onEvent(event: Any) = handleFetchEvent(event as EventQueue.Event)

    override fun onActivate() {
        // If the dog is still happy, meaning no finish event ran since onEnter, activation marks
        // an existing fetch script as finished.
        this.actor.removeActorFromSlot("stick", "Stick-stick")
        val script = this.fetchScript
        if (this.dogActor.happy && script != null) {
            script.finished = true
        }
    }

    override fun unregisterEvents() {
        this.scriptQueue.unsubscribe(this)
    }

    override fun registerEvents() {
        // Eight names are subscribed here, and handleFetchEvent has a branch for seven of them.
        this.scriptQueue.subscribe("dog_fetch", this)
        this.scriptQueue.subscribe("dog_fetch_finish", this)
        this.scriptQueue.subscribe("dog_fetch_sausage", this)
        this.scriptQueue.subscribe("dog_fetch_jump", this)
        this.scriptQueue.subscribe("dog_fetch_catch", this)
        this.scriptQueue.subscribe("dog_fetch_throwover_start", this)
        this.scriptQueue.subscribe("dog_fetch_go_to_initial", this)
        this.scriptQueue.subscribe("dog_fetch_pet", this)
    }

    override fun onEnter() {
        if (!this.actor.isVisible) {
            this.stopMovement()
        }
        this.setSausageVisible(false)
        this.stickReturned = false
        // The second scale argument is petScale's second component divided by the actor's own
        // scale, so the actor's scaling is divided out of the stick's.
        this.actor.attachActor("Stick-stick", "Stick/stick", 0f,
                (DogFetchScene.petScale.data[1] / this.actor.scale),
                -20f,
                0f, 0f, 0f, 0f, 0f, true, "stick")
        this.dogActor.stick = 0f
        this.setSausageVisible(false)
        // happy is the flag that both the finish event and onActivate check.
        this.dogActor.happy = true
        // Pending commands are dropped before the entry sequence is queued, so nothing left over
        // from an earlier run executes before it.
        this.commandQueue.interruptAll()
        // With flag bit 1 set, the dog snaps to node 0, shifted 30 in z, with zero velocity,
        // cleared tracks and direction 2. Without it, the dog walks there through queued commands.
        if ((this.flags and 1u) != 0u) {
            val nodePosition = this.nodes.getNode(0).position
            this.actor.worldX = nodePosition.data[0]
            this.actor.worldZ = (30f + nodePosition.data[1])
            val velocity = this.movementController.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
            this.trackManager.clearTracks()
            this.direction = 2
        } else {
            this.enqueueCommand(StartMoveCommand(true))
            this.enqueueCommand(GoCommand(5, Vector2(0f, 30f)))
            this.enqueueCommand(ModeCommand("walk"))
            val nodePosition = this.nodes.getNode(0).position
            val goCommand = GoCommand(Vector2(nodePosition.data[0], 30f + nodePosition.data[1]))
            // A stopping GoCommand, so the walk halts at the node before the sit animation is
            // queued.
            goCommand.setStop(true)
            this.enqueueCommand(goCommand)
        }
        this.enqueueCommand(PlayAnimationAction("sit/start", true))
        this.enqueueDelay(1000)
        this.enqueueCallback { this.stickReturned = true }
    }

    override fun onUpdate() {}

    /**
     * Hides the scene's sausage sprite and shows the one in the dog's slot. It then zeroes
     * velocity and plays the eat animation on track 0, and hides the slot sausage again once that
     * track ends.
     */
    inner class EatSausageState : ActorCommand() {
        private val name = "eatSausage"

        override fun update(dt: Float) {
            this.waitTrackThen(0, dt) { this@DogFetchBehavior.setSausageVisible(false) }
        }

        override fun start() {
            this@DogFetchBehavior.run {
                val script = this@DogFetchBehavior.fetchScript
                if (script != null) {
                    val sausageSprite = script.sausageSprite
                    if (sausageSprite != null) {
                        sausageSprite.isVisible = false
                    }
                }
                this@DogFetchBehavior.setSausageVisible(true)
                val velocity = this@DogFetchBehavior.movementController.velocity
                velocity.data[0] = 0f
                velocity.data[1] = 0f
                velocity.data[2] = 0f
                this@DogFetchBehavior.trackManager.playOnTrack(0, AnimParams("scene/eat/sausage", false, false))
            }

        }

        override fun describe(): String  = this.name

    }

    /**
     * Plays the stick jump on track 0 and arms the catch. When the track ends it sends a catch
     * event, which is accepted only if nothing disarmed the catch in between.
     */
    inner class JumpState : ActorCommand() {
        private val name = "jump"

        override fun update(dt: Float) {
            this.waitTrackThen(0, dt) { this@DogFetchBehavior.handleFetchEvent(EventQueue.Event("dog_fetch_catch", this@DogFetchBehavior)) }
        }

        override fun start() {
            this@DogFetchBehavior.trackManager.playOnTrack(0, AnimParams("jump/default_head_stick", false, true))
            this@DogFetchBehavior.dogActor.stick = 0f
            // Copies the element values into the existing offset array, so offset keeps its
            // identity while getting back its starting values.
            this@DogFetchBehavior.startOffset.data.copyInto(this@DogFetchBehavior.offset.data)
            this@DogFetchBehavior.stickCatchable = true
        }

        override fun describe(): String  = this.name

    }

    /**
     * Plays the head-down track on track 2 and drives the stick value from that track's progress,
     * then resets the stick to 0 when the track ends. It throws if track 2 has no entry.
     */
    inner class PutStickState : ActorCommand() {
        private val name = "putStick"

        override fun update(dt: Float) {
            val stickTrack = checkNotNull(this@DogFetchBehavior.actor.trackEntries[2])
            this@DogFetchBehavior.dogActor.stick =
                    Constants.lerp(((stickTrack.trackTime / stickTrack.trackDuration) % 1f).coerceIn(0f..1f), 0.55f, 0.45f)
            val stickSprite = this@DogFetchBehavior.stickView
            // The scene stick is placed in the world only once the stick value is below 0.5. It
            // goes at the mirrored offset from the dog, with z one unit in front of it.
            if (stickSprite != null && (this@DogFetchBehavior.dogActor.stick < 0.5F)) {
                stickSprite.worldX = this@DogFetchBehavior.actor.worldX + DogFetchScene.stickOffsetMirrored.data[0]
                stickSprite.worldY = DogFetchScene.stickOffsetMirrored.data[1]
                stickSprite.worldZ = this@DogFetchBehavior.actor.worldZ + 1f
                stickSprite.rotation = 0f
                stickSprite.isVisible = true
            }
            this.waitTrackThen(2, dt) { this@DogFetchBehavior.dogActor.stick = 0f }
        }

        override fun start() {
            this@DogFetchBehavior.trackManager.play(0, "walk/stay", false, false)
            this@DogFetchBehavior.trackManager.play(2, "idle/tracks/head_stick_down", false, false)
        }

        override fun describe(): String  = this.name

    }

    /**
     * Arms the catch, plays the head-up track on track 2, and each frame pulls the scene stick
     * toward the dog while raising the stick value.
     */
    inner class TakeStickState : ActorCommand() {
        private val name = "takeStick"

        override fun update(dt: Float) {
            val stickTrack = this@DogFetchBehavior.actor.trackEntries[2]
            val stickSprite = this@DogFetchBehavior.stickView
            if (stickTrack != null && this@DogFetchBehavior.stickCatchable && stickSprite != null) {
                // Pull the stick exponentially toward the dog's catch point
                val stickX = stickSprite.worldX
                val targetX = this@DogFetchBehavior.actor.worldX + DogFetchScene.stickOffsetAlt.data[0]
                // With decay equal to -dt, each frame multiplies the remaining gap by e^-dt. At dt
                // = 0.016 the gap shrinks by about 1.6 percent per frame.
                val decay = -dt * 1f
                stickSprite.worldX = targetX + (stickX - targetX) * exp(decay)
                val stickY = stickSprite.worldY
                val targetY = this@DogFetchBehavior.actor.worldY + DogFetchScene.stickOffsetAlt.data[1]
                stickSprite.worldY = targetY + (stickY - targetY) * exp(decay)
                stickSprite.worldZ = this@DogFetchBehavior.actor.worldZ
                val t = (stickTrack.trackTime / stickTrack.trackDuration) % 1f
                this@DogFetchBehavior.dogActor.stick = Constants.lerp(t, 0.45f, 0.51666665f)
                // The catch fires once the stick value exceeds 0.9999. The catch clears
                // stickCatchable, so the pull block stops from the next frame on.
                if (this@DogFetchBehavior.dogActor.stick > 0.9999F) {
                    this@DogFetchBehavior.handleFetchEvent(EventQueue.Event("dog_fetch_catch", this@DogFetchBehavior))
                }
            }
            // The end of track 2 also sends a catch. If the catch has already been accepted, this
            // changes nothing.
            this.waitTrackThen(2, dt) { this@DogFetchBehavior.handleFetchEvent(EventQueue.Event("dog_fetch_catch", this@DogFetchBehavior)) }
        }

        override fun start() {
            // stickCatchable gates the stick pull in update; it stays set until a catch clears
            // it.
            this@DogFetchBehavior.stickCatchable = true
            this@DogFetchBehavior.trackManager.play(0, "walk/stay", false, false)
            this@DogFetchBehavior.trackManager.play(2, "idle/tracks/head_stick_up", false, false)
        }

        override fun describe(): String  =this.name

    }

    companion object
}
