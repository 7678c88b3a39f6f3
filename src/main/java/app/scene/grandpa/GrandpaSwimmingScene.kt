/*
 * Runs a grandpa swimming scene as a queue of actor commands, with a duck variant chosen by the
 * duck flag. onPreStart loads two splash skeletons. onStart hides the actor at the door node,
 * picks a bare outfit and enqueues a randomized run or walk to shore node 18. createSequence
 * enqueues a jump into the water, several rounds of swimming, then the way ashore and back in
 * through the door. The inner commands share targetX and swimDirection, written in start and read
 * in update, and modeName, which overrides animation choice and speed lookup. A "rain" event
 * clears the queue and builds a shorter way home that depends on the command running at that
 * moment.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.DelayCommand
import app.action.FinishBehavior
import app.action.IdleBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.WaitDoorBehavior
import app.behavior.ScriptHuman
import app.character.VillageLandscape
import events.EventQueue
import geom.Vector2
import platform.Platform
import app.sound.Sound
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import rs.lib.mp.spine.SpineObject
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.reflect.KClass

class GrandpaSwimmingScene(actor: IxriTix, private val duck: Boolean) : GrandpaBase("grandpa_swimming", actor), EventQueue.EventListener {

    /**
     * One-shot splash used at jump entry, surfacing and diving; lateinit, so it must be loaded in
     * onPreStart before onStart, any command or onDispose touches it.
     */
    private lateinit var splashActor: IxriTix
    /**
     * Looping splash that trails the swimmer during SwimAction; surface, dive and try-water
     * updates force its alpha to 0 on every frame.
     */
    private lateinit var splashLoopActor: IxriTix
    private lateinit var splashSound: Sound
    /**
     * Shared by the swim, slide and sit-back commands: each start overwrites it with node 18's X
     * plus that command's offset, so only the running command's target is meaningful.
     */
    private var targetX = 0f
    /**
     * Only the sign is used, positive meaning the target lies at larger X; it picks which
     * comparison against targetX ends the command.
     */
    private var swimDirection = 0f
    /**
     * Null until a duck mode command runs; once set, it replaces the angle-based animation name
     * and is the name resolveSpeed answers for.
     */
    private var modeName: String? = null

    private fun findSplashSpine(): SpineObject = splashActor.spineObject

    private fun findSplashLoopSpine(): SpineObject = splashLoopActor.spineObject

    override fun getAnimationByAngle(angle: Float, skipRotation: Boolean): String {
        // A set modeName wins for every angle, so the duck keeps its walk or run animation while
        // turning.
        modeName?.let { return it }
        return super.getAnimationByAngle(angle, skipRotation)
    }

    override fun getAnimPair(i: Int): Pair<String, String> {
        // The duck always leaves home with the duck home-out animation and its door animation,
        // whatever index is asked for.
        if (duck) {
            return Pair("duck/home_out", "open_home_out")
        }
        return super.getAnimPair(i)
    }

    /**
     * The first matching rule wins. For example, swim to idle gets 0.5 only because
     * "swimming/idle" has no earlier rule of its own, while any next name containing "home_out"
     * cuts over with no mix.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return 0.2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return 0.3f
        if (cur == "swimming/swim" && next == "swimming/idle") return 0.5f
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun onDispose() {
        super.onDispose()
        // Unsubscribing stops rain events from reaching a scene whose splash actors are about to
        // be disposed.
        scriptQueue.unsubscribe(this)
        splashActor.dispose()
        splashLoopActor.dispose()
    }

    override fun onEvent(e: Any) {
        // Any payload that is not an EventQueue.Event throws ClassCastException here.
        handleRainEvent(e as EventQueue.Event)
    }

    override fun onStart() {
        super.onStart()
        // Node 2 is read as the door: its first component becomes world X and its second world Z,
        // and the actor starts 2 units further in Z and hidden until a spawn or mode command shows
        // it.
        val doorPos = nodes.getNode(2).position
        actor.worldX = doorPos.data[0]
        actor.worldZ = doorPos.data[1] + 2f
        actor.isVisible = false
        splashSound = gameContext.soundManager.load("village/village_splash.ogg")
        grandpa.setOutfit(GrandpaBase.bareSkins.random(Random))
        // With flag 1 the actor starts already at the shore, node 18 offset by (0, 40) and facing
        // direction 2, and every branch below skips its walk-out part.
        if (hasFlag(1)) {
            placeAtNode(18, 0f, 40f)
            direction = 2
        }
        // There is a 70% chance of leaving home at a run, otherwise at a walk. Only the non-duck
        // walk branch ends with a water test instead of a mode change.
        if (Random.nextFloat() < 0.7f) {
            if (duck) {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    enqueueCommand(DuckSetModeRunAction())
                    enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET).apply { offset = Vector2(0f, 40f) })
                }
                enqueueCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    enqueueCommand(WaitDoorBehavior())
                    enqueueCommand(SpawnAction())
                    enqueueCommand(HomeRunOutAction())
                    enqueueCommand(ModeCommand("run"))
                    enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET).apply { offset = Vector2(0f, 40f) })
                }
                enqueueCommand(ModeCommand("walk"))
            }
        } else {
            if (duck) {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    enqueueCommand(DuckSetModeWalkAction())
                    enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET).apply { offset = Vector2(0f, 40f) })
                }
                enqueueCommand(DuckSetModeWalkAction())
            } else {
                if (!hasFlag(1)) {
                    addHomeOutSpawn()
                    // The stretch is added only when the mood is tired and both hands are empty.
                    if (moodState.isTired && !human.hasItemInHand()) {
                        enqueueCommand(StretchAnimation())
                    }
                    enqueueCommand(ModeCommand("walk"))
                    // The walking grandpa stops 50 units further along X than the running one,
                    // which stops at offset (0, 40).
                    enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE_OFFSET).apply { offset = Vector2(50f, 40f) })
                }
                enqueueCommand(TryWaterAction())
            }
        }
        // Subscribing last means a rain event can only arrive after the opening commands are
        // already queued, so the rain handler always has a queue to replace.
        scriptQueue.subscribe("rain", this)
    }

    override fun createSequence() {
        enqueueCommand(JumpAction())
        // Each round count is the energy scaled to 0..5 and rounded, never below one round. For
        // example, energy 0.46 gives 2.3, so 2 rounds, and energy 0 gives 1.
        val count = (moodState.energy * 5f).roundToInt().coerceAtLeast(1)
        // These are milliseconds: for example, patience 0.5 gives 4500 + 6000 = 10500, so each
        // duck sit-back pause is drawn from [4000, 10500). For patience ≥ 0 the upper bound stays
        // above 4000, which nextInt(from, until) requires.
        val lookDuration = (moodState.patience * 9000).toInt() + 6000
        for (i in 0 until count) {
            // Each duck round swims out to node 18 + 350, rests, optionally quacks, then turns.
            // Every round except the last swims on to +450, rests and turns back; the last swims
            // to +350 and slides toward +90, nearer the shore.
            if (duck) {
                enqueueCommand(DuckSwimAction(350))
                if (random.nextBoolean()) {
                    enqueueCommand(DuckSlideAction(750))
                } else {
                    enqueueCommand(DuckSitBackAction(750))
                    enqueueCommand(DelayCommand(random.nextInt(4000, lookDuration)))
                }
                if (random.nextBoolean()) {
                    enqueueCommand(DuckQuackAction())
                }
                enqueueCommand(DuckFlipAction(0))
                if (i < count - 1) {
                    enqueueCommand(DuckSwimAction(450))
                    if (random.nextBoolean()) {
                        enqueueCommand(DuckSlideAction(200))
                    } else {
                        enqueueCommand(DuckSitBackAction(200))
                        enqueueCommand(DelayCommand(random.nextInt(4000, lookDuration)))
                    }
                    enqueueCommand(DuckFlipAction(1))
                } else {
                    enqueueCommand(DuckSwimAction(350))
                    enqueueCommand(DuckSlideAction(90))
                }
            } else {
                // Each grandpa round starts with time spent under water. It surfaces facing
                // direction 2, swims out to 550 scaled units past node 18, dives, then surfaces
                // facing direction 1 and swims back to 120 before diving again.
                enqueueCommand(DelayCommand(random.nextInt(3000, 5000)))
                enqueueCommand(SurfaceAction(1))
                enqueueCommand(IdleSwimAction(random.nextInt(1000, 5000)))
                enqueueCommand(SwimAction(550))
                enqueueCommand(DiveAction())
                enqueueCommand(DelayCommand(random.nextInt(3000, 5000)))
                enqueueCommand(SurfaceAction(0))
                enqueueCommand(IdleSwimAction(random.nextInt(1000, 5000)))
                enqueueCommand(SwimAction(120))
                enqueueCommand(DiveAction())
            }
        }
        if (duck) {
            enqueueCommand(DuckComeAshoreAction())
        } else {
            // The last round ends with a dive, so the grandpa waits and surfaces once more before
            // climbing out.
            enqueueCommand(DelayCommand(500))
            enqueueCommand(SurfaceAction(0))
            enqueueCommand(ComeAshoreAction())
        }
        enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
        enqueueCommand(WaitDoorBehavior())
        // The home-in step is active only for the grandpa; the duck's copy is inactive and carries
        // the duck home-in animation and door animation pair.
        val arrivalState = GrandpaActor.GrandpaArrivalState(grandpa)
        arrivalState.isActive = !duck
        if (duck) {
            arrivalState.animPair = Pair("duck/home_in", "open_home_in")
        }
        enqueueCommand(arrivalState)
        enqueueCommand(FinishBehavior())
    }

    override fun onPreStart() {
        super.onPreStart()
        // Loads both splash skeletons at their scales; the names only label the actors.
        splashActor = loadSkeleton("water_pluh", "animation", 0.78124994f)
        splashLoopActor = loadSkeleton("water_splash", "animation", 0.23437499f)
        splashActor.name = "splash"
        splashLoopActor.name = "splash_loop"
    }

    inner class JumpAction : ActorCommand() {
        private val actionName = "jump"
        /**
         * Ensures the grandpa's splash fires once per jump, even though update keeps running until
         * the animation ends.
         */
        private var splashed = false

        /**
         * Duck-only splash, scheduled from start on the platform thread; it plays the sound and
         * restarts the splash animation from its first frame.
         */
        private fun onJumpSplash() {
            stateInfo.startSound(splashSound)
            splashActor.isVisible = true
            findSplashSpine().state.clearTrack(0)
            findSplashSpine().state.setAnimation(0, "animation", false)
        }

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            if (duck) {
                // The duck is pushed forward in X at its walk speed through the jump, while the
                // grandpa gets a zero force.
                movementController.applyForce(Vector2(actor.walkRange * actor.walkScale, 0f), 2f, moment)
            } else {
                movementController.applyForce(Vector2(0f), 2f, moment)
            }
            val entry = actor.trackEntries[0]
            // Track time is in seconds and ×30 gives frames, so the splash fires on the first
            // update with trackTime ≥ 39/30 = 1.3 s.
            if (!duck && !splashed && entry != null && (entry.trackTime * 30f).toInt() > 38) {
                splashed = true
                // The splash sits 234.37498 units ahead, the same shift applied to the actor's X
                // when the jump ends, so both land at the same spot.
                splashActor.worldX = actor.worldX + 234.37498f
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ
                splashActor.isVisible = true
                findSplashSpine().setAnimation(0, "animation", false, false)
            }
            // A missing track entry also ends the command, so the jump cannot hang without an
            // animation.
            if (entry == null || entry.isComplete) {
                if (!duck) {
                    actor.worldX += 234.37498f
                }
                complete()
            }
        }

        override fun start() {
            val prefix = if (duck) "duck" else "swimming"
            val animName = actor.trackNames[0]
            var offsetX: Float
            var delayFrames: Int
            var soundDelay: Long
            // A jump straight from running uses the shorter take-off. Its duck splash comes after
            // 40 frames (≈1333 ms) instead of 60 (2000 ms), and its grandpa sound after 850 ms
            // instead of 1800 ms.
            if (animName.contains("run")) {
                trackManager.play(0, "$prefix/jump_after_run", false)
                offsetX = 250f
                delayFrames = 40
                soundDelay = 850L
            } else {
                trackManager.play(0, "$prefix/jump_water", false)
                offsetX = 280f
                delayFrames = 60
                soundDelay = 1800L
            }
            if (duck) {
                splashActor.worldX = actor.worldX + offsetX
                splashActor.worldY = 10f
                splashActor.worldZ = actor.worldZ - 1f
                // Frames at 30 fps, converted to milliseconds
                val delaySeconds = delayFrames / 30f
                // Throws IllegalStateException when called off a platform thread, since the
                // delayed splash needs one to run on.
                val thread = checkNotNull(Platform.currentThreadOrNull())
                thread.executeLater({ onJumpSplash() }, (delaySeconds * 1000L).toLong())
            } else {
                stateInfo.startSoundLater(soundDelay, splashSound)
            }
        }
    }

    inner class SurfaceAction(private val mode: Int) : ActorCommand() {
        private val actionName = "surface"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            findSplashLoopSpine().alpha = 0f
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) {
                complete()
            }
        }

        override fun start() {
            // Mode 1 faces direction 2 and any other value faces direction 1. The sequence uses 1
            // before swimming out and 0 before swimming back.
            direction = if (mode == 1) 2 else 1
            trackManager.play(0, "swimming/float", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1f
            // The surfacing splash plays "animation2" at the actor's X, one unit lower in Z.
            findSplashSpine().state.setAnimation(0, "animation2", false)
        }
    }

    inner class SwimAction(private val distance: Int) : ActorCommand() {
        private val actionName = "swim"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            // The swimmer moves toward the target by 50 × 1.5625 × walkScale units per unit of
            // moment, about 78.1 at walkScale 1.
            actor.worldX += Math.signum(swimDirection) * moment * 50f * 1.5624999f * actor.walkScale
            // The loop splash trails 35 × 1.5625 ≈ 54.7 units behind the swimmer on the side it
            // came from.
            splashLoopActor.worldX = actor.worldX - Math.signum(swimDirection) * 35f * 1.5624999f
            splashLoopActor.worldZ = actor.worldZ
            // Reaching the target outward hides the loop actor, while reaching it on the way back
            // only zeroes its alpha.
            if (swimDirection > 0f && actor.worldX >= targetX) {
                complete()
                splashLoopActor.isVisible = false
            } else if (swimDirection < 0f && actor.worldX <= targetX) {
                complete()
                findSplashLoopSpine().alpha = 0f
            }
        }

        override fun start() {
            val shorePos = nodes.getNode(18).position
            // Distances are scaled by 1.5625 from node 18's X. For example, SwimAction(120)
            // targets node X + 187.5, and swimDirection's sign then says whether that lies ahead
            // or behind.
            targetX = shorePos.data[0] + distance.toFloat() * 1.5624999f
            swimDirection = targetX - actor.worldX
            trackManager.play(0, "swimming/swim_start", true)
            // The looping swim_start plays first and the looping swim is queued behind it.
            trackManager.queue(0, "swimming/swim", true, true)
            findSplashLoopSpine().setAnimation(0, "animation", true, false)
            findSplashLoopSpine().alpha = 0.5f
            splashLoopActor.isVisible = true
        }
    }

    inner class DiveAction : ActorCommand() {
        private val actionName = "dive"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            findSplashLoopSpine().alpha = 0f
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) {
                complete()
            }
        }

        override fun start() {
            trackManager.play(0, "swimming/dive", false)
            splashActor.worldX = actor.worldX
            splashActor.worldY = 10f
            splashActor.worldZ = actor.worldZ - 1f
            findSplashSpine().state.clearTrack(0)
            // The track is cleared first so the dive splash starts fresh, then "animation2" is
            // queued with a 0.6 delay to line up with the dive.
            findSplashSpine().state.addAnimation(0, "animation2", false, 0.6f)
        }
    }

    /**
     * Duration handling comes from IdleBehavior; this command only loops the idle swim animation
     * for remainingMs.
     */
    inner class IdleSwimAction(remainingMs: Int) : IdleBehavior(remainingMs) {
        private val actionName = "idleSwim"

        override fun describe(): String = actionName

        override fun start() {
            trackManager.play(0, "swimming/idle", true)
        }
    }

    inner class TryWaterAction : ActorCommand() {
        private val actionName = "try_water"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            findSplashLoopSpine().alpha = 0f
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) {
                complete()
            }
        }

        override fun start() {
            // The two water-test animations are picked with equal chance; the command ends when
            // the chosen one finishes or no track entry exists.
            if (random.nextBoolean()) {
                trackManager.play(0, "swimming/testing_water", false)
            } else {
                trackManager.play(0, "swimming/testing_water2", false)
            }
        }
    }

    inner class ComeAshoreAction : ActorCommand() {
        private val actionName = "comeAshore"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            // The shore drift, 33 × 1.5625 ≈ 51.6 units per unit of moment toward smaller X,
            // applies only while the climb-out animation is current, not during the queued shake.
            val current = spineObject.state.getCurrent(0)
            if (current?.animationName == "swimming/get_out_of_water") {
                actor.worldX -= (moment * 33f * 1.5624999f)
            }
            val entry = actor.trackEntries[0]
            // A null track entry never ends this command, unlike the other water commands.
            if (entry != null && entry.isComplete) {
                complete()
            }
        }

        override fun start() {
            // Only the ground-plane velocity is zeroed: X, and Z at index 2, the 2D vector's
            // second component mapping to Z. The climb-out then moves the actor by hand in update.
            movementController.velocity.data[0] = Vector2(0f).data[0]
            movementController.velocity.data[2] = Vector2(0f).data[1]
            trackManager.play(0, "swimming/get_out_of_water", false)
            trackManager.queue(0, "swimming/shake_after_water", false, true)
        }
    }

    inner class HomeRunOutAction : ActorCommand() {
        private val actionName = "homeRunOut"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            val entry = actor.trackEntries[0]
            if (entry == null) {
                complete()
            } else {
                // The command ends 0.6 s before the run-out animation finishes, so the following
                // run toward the shore blends in while the actor is still leaving the door.
                val duration = entry.trackTime + entry.trackRemainingTime
                if (entry.isComplete || entry.trackTime > duration - 0.6f) {
                    complete()
                }
            }
        }

        override fun start() {
            direction = 2
            val doorPos = nodes.getNode(2).position
            actor.worldX = doorPos.data[0]
            actor.worldY = 0f
            actor.worldZ = doorPos.data[1]
            // Forces the actor to draw just above the house while it passes through the door;
            // complete clears this.
            actor.pseudoZ = VillageLandscape.HOUSE_Z + 1f
            actor.isVisible = true
            trackManager.play(0, "home_out/home_out_run", false)
            // The door plays its run-out opening and then loops idle, both at the scene's
            // speedScale.
            gameContext.doorController.playAnimation("open_home_out_run", speedScale)
            gameContext.doorController.play("idle", speedScale, true)
        }

        override fun complete() {
            super.complete()
            // NaN pseudoZ drops the forced draw order above the house that start set while the
            // actor passed through the door.
            actor.pseudoZ = Float.NaN
        }
    }

    inner class DuckComeAshoreAction : ActorCommand() {
        private val actionName = "duckComeAshore"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            val current = spineObject.state.getCurrent(0)
            // The duck drifts ashore at 33 units per unit of moment, without the grandpa's 1.5625
            // scale.
            if (current?.animationName == "duck/get_out_of_water") {
                actor.worldX -= (moment * 33f)
            }
            val entry = actor.trackEntries[0]
            if (entry != null && entry.isComplete) {
                complete()
            }
        }

        override fun start() {
            // The X and Z velocity are zeroed so inertia from swimming does not carry the duck
            // past the climb-out.
            movementController.velocity.data[0] = Vector2(0f).data[0]
            movementController.velocity.data[2] = Vector2(0f).data[1]
            trackManager.play(0, "duck/get_out_of_water", false)
        }
    }

    inner class DuckSetModeRunAction : ActorCommand() {
        private val actionName = "duckSetModeRun"

        override fun describe(): String = actionName

        /**
         * Shows the duck, switches to run and sets modeName, so both the animation and
         * resolveSpeed follow "duck/run"; the command finishes within start.
         */
        override fun start() {
            actor.isVisible = true
            switchToRun()
            modeName = "duck/run"
            complete()
        }
    }

    inner class DuckSetModeWalkAction : ActorCommand() {
        private val actionName = "duckSetModeWalk"

        override fun describe(): String = actionName

        /**
         * Same as the run command but for "duck/walk", giving walkRange × walkScale as the speed.
         */
        override fun start() {
            actor.isVisible = true
            switchToWalk()
            modeName = "duck/walk"
            complete()
        }
    }

    inner class DuckSwimAction(private val distance: Int) : ActorCommand() {
        private val actionName = "duckSwim"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            // The duck swims by force rather than by moving X directly, 2.5 × walkScale toward the
            // target, so inertia can carry it slightly past targetX.
            movementController.applyForce(Vector2(actor.walkScale * 2.5f * Math.signum(swimDirection), 0f), 2f, moment)
            if (swimDirection > 0f && actor.worldX >= targetX) {
                complete()
            } else if (swimDirection < 0f && actor.worldX <= targetX) {
                complete()
            }
        }

        override fun start() {
            val shorePos = nodes.getNode(18).position
            targetX = shorePos.data[0] + distance.toFloat()
            swimDirection = targetX - actor.worldX
            trackManager.play(0, "duck/swimming", true)
        }
    }

    inner class DuckFlipAction(private val side: Int) : ActorCommand() {
        private val actionName = "duckFlip"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            movementController.applyForce(Vector2(0f), 0.2f, moment)
        }

        override fun start() {
            // Side 1 faces direction 2 and any other value faces direction 1. If the duck already
            // faces that way, the command ends at once.
            val target = if (side == 1) 2 else 1
            if (direction != target) {
                val entry = trackManager.play(0, "duck/rotation", false)
                // The rotation plays once, then the direction flips and the rotation is played
                // again with zero mix. complete is posted to the landscape thread from the second
                // completion callback.
                entry?.runOnComplete {
                    direction = target
                    val replayEntry = trackManager.playOnTrack(0, AnimParams("duck/rotation", false, false, true))
                    replayEntry?.mixDuration = 0f
                    replayEntry?.runOnComplete {
                        landscapeView.threadController.post {
                            complete()
                        }
                    }
                }
            } else {
                complete()
            }
        }
    }

    inner class DuckQuackAction : ActorCommand() {
        private val actionName = "duckQuack"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            // The lower damping holds only while waitTrackThen runs; restoring it keeps other
            // commands from inheriting the quack's damping.
            val prev = movementController.damping
            movementController.damping = 0.2f
            waitTrackThen(0, moment)
            movementController.damping = prev
        }

        override fun start() {
            trackManager.play(0, "duck/krya_krya", false)
        }
    }

    inner class DuckSlideAction(private val offset: Int) : ActorCommand() {
        private val actionName = "duckSlide"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            // Zero force lets the duck coast to a stop. The command ends at the target or once X
            // speed falls below 0.1, whichever comes first.
            movementController.applyForce(Vector2(0f), 0.3f, moment)
            if (swimDirection > 0f && actor.worldX >= targetX) {
                complete()
            } else if (swimDirection < 0f && actor.worldX <= targetX) {
                complete()
            } else if (Math.abs(movementController.velocity.data[0]) < 0.1f) {
                complete()
            }
        }

        override fun start() {
            val shorePos = nodes.getNode(18).position
            // Unlike SwimAction, the offset is added unscaled: DuckSlideAction(90) targets node
            // 18's X + 90.
            targetX = shorePos.data[0] + offset
            swimDirection = targetX - actor.worldX
            trackManager.play(0, "duck/swimming_idle", true)
        }
    }

    inner class DuckSitBackAction(private val offset: Int) : ActorCommand() {
        private val actionName = "duckSitBack"

        override fun describe(): String = actionName

        override fun update(moment: Float) {
            movementController.applyForce(Vector2(0f), 0.3f, moment)
            if (swimDirection > 0f && actor.worldX >= targetX) {
                complete()
            } else if (swimDirection < 0f && actor.worldX <= targetX) {
                complete()
            } else if (Math.abs(movementController.velocity.data[0]) < 0.1f) {
                // As with sliding, coasting to under 0.1 X speed ends the sit-back even when the
                // target is never reached.
                complete()
            }
        }

        override fun start() {
            val shorePos = nodes.getNode(18).position
            targetX = shorePos.data[0] + offset
            swimDirection = targetX - actor.worldX
            trackManager.play(0, "duck/swimming_idle2", true)
        }
    }

    /**
     * NaN means no override. Quacking moves at 0.1; only the current modeName gets a value,
     * runRange for names containing "run" and walkRange × walkScale otherwise.
     */
    private fun resolveSpeed(name: String, f: Float): Float {
        var result = Float.NaN
        if (name == "duck/krya_krya") {
            result = 0.1f
        } else if (name == modeName) {
            result = if (name.contains("run")) actor.runRange else actor.walkRange * actor.walkScale
        }
        return result
    }

    init {
        // Inertia mode is what makes the force-based duck commands coast, and the speed function
        // routes every animation speed query through resolveSpeed.
        movementController.inertiaMode = IxriTix.InertiaMode.INERTIA
        actor.speedFunction = { name, f -> resolveSpeed(name, f) }
    }

    fun handleRainEvent(e: EventQueue.Event) {
        if (e.name == "rain") {
            // Rain during a come-ashore step is ignored, since that path already ends at the door.
            if (listOf(ComeAshoreAction::class, DuckComeAshoreAction::class).contains(commandQueue.currentType)) return
            // After clearing, walk mode is set and a new JumpAction or TryWaterAction is queued
            // when that is the current type.
            commandQueue.clear()
            enqueueCommand(ModeCommand("walk"))
            when (commandQueue.currentType) {
                JumpAction::class -> enqueueCommand(JumpAction())
                TryWaterAction::class -> enqueueCommand(TryWaterAction())
                else -> {}
            }
            // This reads as DelayCommand OR (a scene command that is not a water test, run-out or
            // mode change), meaning the actor is in the water and must swim ashore first.
            if (listOf(DelayCommand::class).contains(commandQueue.currentType) ||
                stateClasses.contains(commandQueue.currentType) &&
                !listOf(TryWaterAction::class, HomeRunOutAction::class, DuckSetModeRunAction::class, DuckSetModeWalkAction::class).contains(commandQueue.currentType)
            ) {
                if (duck) {
                    enqueueCommand(DuckFlipAction(0))
                    enqueueCommand(DuckSwimAction(90))
                    enqueueCommand(DuckComeAshoreAction())
                } else {
                    // The grandpa surfaces first from a dive or under-water wait. If it faces
                    // direction 2 it dives and surfaces facing direction 1, then swims to 140
                    // scaled units (218.75) and climbs out.
                    if (commandQueue.currentType == DiveAction::class || commandQueue.currentType == DelayCommand::class) {
                        enqueueCommand(SurfaceAction(0))
                    } else if (direction == 2) {
                        enqueueCommand(DiveAction())
                        enqueueCommand(SurfaceAction(0))
                    }
                    enqueueCommand(SwimAction(140))
                    enqueueCommand(IdleSwimAction(500))
                    enqueueCommand(ComeAshoreAction())
                }
            }
            // Every path ends with the same walk to door node 2 and home-in; ensureStarted kicks
            // off the rebuilt queue.
            enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            commandQueue.ensureStarted()
        }
    }

    companion object {
        /**
         * Lists every command class defined in this scene, so the rain handler can tell that the
         * current command is one of its own.
         */
        private val stateClasses: Array<KClass<out ActorCommand>> = arrayOf(
            JumpAction::class,
            SurfaceAction::class,
            SwimAction::class,
            DiveAction::class,
            TryWaterAction::class,
            ComeAshoreAction::class,
            HomeRunOutAction::class,
            DuckSetModeRunAction::class,
            DuckSetModeWalkAction::class,
            DuckComeAshoreAction::class,
            DuckSwimAction::class,
            DuckFlipAction::class,
            DuckSlideAction::class,
            DuckSitBackAction::class,
            DuckQuackAction::class
        )
    }
}
