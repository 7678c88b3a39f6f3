/*
 * Runs a scripted fetch game between grandpa and the dog, and posts "dog_fetch…" events to the
 * shared script queue for the dog's fetch script to react to. onPreStart posts the start events
 * and loads the stick and sausage skeletons. onStart brings grandpa to node 1 and points his head
 * at the dog. onExitCleanup then picks the next commands from the dog's state and the distance
 * between them. The nested commands animate the sprites and share throwCount, stickThrown and
 * throwProgress with the scene, so only one of them should run at a time.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.StayBehavior
import app.action.WaitDoorBehavior
import app.behavior.HeadTrackingActor
import app.behavior.ScriptHuman
import app.color.ColorTransform
import app.dog.DogFetchBehavior as DogFetchScript
import app.dog.DogActor
import events.EventQueue
import app.util.MathUtil
import geom.Vector2
import spots.PoseType
import app.random.RandomFactory
import app.range.IntRangeSpec
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Дедушка и собака играют с палкой на улице.
 */
class DogFetchScene(actor: IxriTix) : GrandpaBase("grandpa_dog_play", actor) {
    override var finished = false
    /**
     * Drawn once per scene. ThrowInMouthAction.start decrements it, and so does ThrowOverAction,
     * which inherits that start. SausageAction also decrements it. Only the near-dog branch of
     * onExitCleanup reads it; the far-dog branch does not check it.
     */
    private var throwCount = RandomFactory.nextInRange(random, throwCountRange)
    /**
     * Set by the "stick" event with index 5 of the throw animation. Cleared when a flight ends or
     * the dog's catchEvent fires. While it is true, the throw commands move the stick along its
     * flight.
     */
    private var stickThrown = false
    /**
     * Fraction of the current flight, from 0 to 1. Because it stays above 1e-6 after a flight, the
     * next ThrowInMouthAction.update completes the command.
     */
    private var throwProgress = 0f

    /**
     * Mirrors the last value passed to setSausageHighlighted.
     */
    private var sausageHighlighted: Boolean = true

    var stickSprite: IxriTix? = null
        private set

    var sausageSprite: IxriTix? = null
        private set

    /** Текущий скрипт собаки, если это DogFetchScript. */
    private val fetchScript: DogFetchScript?
        get() = dog.currentScript as? DogFetchScript

    private val dog: DogActor
        get() = gameContext.dog

    /** Собака на дороге, и её экран почти полностью виден. */
    private val isOnRoadVisible: Boolean
        get() {
            // With no fetch script the dog counts as not visible, so onPreStart installs the tap
            // listener and onStart does not stop.
            val s = fetchScript ?: return false
            // Uses a 0.9 alpha threshold, so a dog that is still fading in counts as not visible.
            return s.animalSpot == PoseType.SpotType.ROAD && dog.content.alpha >= 0.9f
        }

    override fun onFinish() {
        super.onFinish()
        // Removes the "dog_fetch" event that onPreStart posted with the extra true argument, then
        // announces the end.
        scriptQueue.remove("dog_fetch")
        scriptQueue.post(EventQueue.Event("dog_fetch_finish", this))
        stickSprite?.dispose()
        sausageSprite?.dispose()
    }

    override fun onPreStart() {
        super.onPreStart()
        scriptQueue.post(EventQueue.Event("dog_fetch", this, flags, true))
        scriptQueue.post(EventQueue.Event("dog_fetch_start", this, flags))
        // Unless the dog is already fetching on a visible road, tapping it starts its walk script
        // instead.
        if (fetchScript == null || !isOnRoadVisible) {
            dog.setTapListener { _ ->
                dog.startWalkScript()
            }
        }
        // Both skeletons use scale 0.78124994 and loop "animation" on track 0. With defaultMix 0,
        // later animation changes switch without blending.
        stickSprite = loadSkeleton("stick", "animation", 0.78124994f) {
            it.spineObject.defaultMix = 0f
            it.spineObject.setAnimation(0, "animation", true)
        }
        sausageSprite = loadSkeleton("sosiska", "animation", 0.78124994f) {
            it.spineObject.defaultMix = 0f
            it.spineObject.setAnimation(0, "animation", true)
        }
    }

    override fun onStart() {
        super.onStart()
        // Stops right away when a fetch script exists but the dog is not visible on the road and
        // flag 2 is unset. With no fetch script, the scene goes on.
        if (fetchScript != null && !hasFlag(2) && !isOnRoadVisible) {
            onStop()
            return
        }
        // With flag 1, grandpa appears at node 1 facing direction 1. Otherwise he leaves home,
        // stretches if tired and empty-handed, walks to node 1 at offset (0, 30) and turns.
        if (hasFlag(1)) {
            placeAtNode(1, 30f)
            direction = 1
        } else {
            addHomeOutSpawn()
            if (moodState.isTired && !human.hasItemInHand()) {
                enqueueCommand(StretchAnimation())
            }
            enqueueCommand(RouteToNodeAction(1, Vector2(0f, 30f), true))
            enqueueCommand(TurnAction(1))
        }
        // The head follows the dog until EndGameAction or PetHeadAction switch it to RANDOM.
        human.setHeadVariation(HeadTrackingActor.HeadVariation.TARGET, dog)
    }

    override fun onExitCleanup() {
        // Without a fetch script there is nothing to decide, so the scene only queues a 100 delay.
        val script = fetchScript ?: run {
            enqueueDelay(100L)
            return
        }
        // A finished scene queues only its end: the branches below would start another round.
        if (finished) {
            if (dog.happy) {
                enqueueCommand(PetHeadAction())
            }
            enqueueCommand(EndGameAction())
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            return
        }
        // While the dog still holds the stick, the scene keeps waiting and re-checking after each
        // 100 delay.
        if (!script.stickReturned) {
            enqueueDelay(100L)
            return
        }
        // If grandpa and the dog are more than 200 units apart horizontally, the grandpa throws
        // toward the dog or offers the sausage. Otherwise he throws over while throws remain.
        val dogDist = abs(actor.worldX - script.dogActor.worldX)
        // Example: grandpa at x 500 and the dog at 260 gives 240, which takes the far branch. With
        // the dog at 400 the gap is 100, which takes the near branch.
        if (dogDist > 200f) {
            // nextInt(2) gives each option an even chance: a throw into the dog's mouth or the
            // sausage.
            when (random.nextInt(2)) {
                0 -> {
                    enqueueCommand(ThrowInMouthAction())
                    enqueueCommand(StayBehavior(false))
                    scriptQueue.post(EventQueue.Event("dog_fetch_jump", this))
                }
                1 -> {
                    enqueueCommand(SausageAction())
                    enqueueCommand(StayBehavior(false))
                    scriptQueue.post(EventQueue.Event("dog_fetch_sausage", this))
                }
            }
        } else if (throwCount > 0) {
            when (random.nextInt(2)) {
                0 -> scriptQueue.post(EventQueue.Event("dog_fetch_go_to_initial", this))
                1 -> {
                    // The same dx goes to both the command and the event, so the stick's landing
                    // point and the dog's target agree.
                    val dx = random.nextIntInRange(-120, 120)
                    enqueueCommand(ThrowOverAction(dx.toFloat()))
                    enqueueCommand(StayBehavior(false))
                    scriptQueue.post(EventQueue.Event("dog_fetch_throwover_start", this, dx))
                }
            }
        } else {
            // With no throws left and the dog close, grandpa pets it and then runs the same
            // walk-home sequence as a finished scene.
            scriptQueue.post(EventQueue.Event("dog_fetch_pet", this))
            enqueueCommand(PetHeadAction())
            enqueueCommand(EndGameAction())
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
        // Reached by the far, near and pet branches. In the pet branch it follows FinishBehavior
        // in the queue.
        enqueueDelay(100L)
    }

    /**
     * Before release, holds the stick near a rest point 45 units left of grandpa (dogStartOffset),
     * which moves with him.
     */
    private fun updateStick(dt: Float) {
        val stick = checkNotNull(stickSprite)
        val te = checkNotNull(actor.trackEntries[0])
        // The stick follows grandpa only during the first 20 frames (about 0.667 s) of track 0.
        // After that it is hidden for the rest of the animation.
        if (MathUtil.normalize(te.trackTime, 0f, 20 / 30f) > 1f) {
            stick.isVisible = false
            return
        }
        val stickPos = stick.worldPositionXY
        val restPos = actor.worldPositionXY.plus(dogStartOffset)
        // Each call keeps exp(-4·dt) of the gap, which makes the easing independent of frame rate.
        // At dt 1/60, t ≈ 0.936, so the gap shrinks by about 6.4% per frame.
        val t = exp(-dt * 4f)
        // Палка плавно догоняет точку покоя
        stick.worldPositionXY = restPos.plus(stickPos.minus(restPos).times(t))
    }

    private fun setSausageHighlighted(on: Boolean) {
        sausageHighlighted = on
        // Brightness 1 when on and 0 when off, applied to the "sosiska" slot of grandpa's
        // skeleton, not to the separate sausage sprite.
        val brightness = if (on) 1f else 0f
        val ct = ColorTransform.brightness(brightness)
        spineObject.setSlotColorTransform("sosiska", ct)
    }

    // --- Command classes ---

    inner class EndGameAction : ActorCommand() {
        private val actionName = "endGame"
        override fun describe(): String = actionName
        /**
         * Completes in start, so the waitTrackThen in update matters only if update runs after
         * completion. The "dog_fetch_finish" event it posts is posted again by onFinish.
         */
        override fun start() {
            human.setHeadVariation(HeadTrackingActor.HeadVariation.RANDOM)
            stickSprite?.isVisible = false
            scriptQueue.post(EventQueue.Event("dog_fetch_finish", this@DogFetchScene))
            complete()
        }
        override fun update(dt: Float) { waitTrackThen(0, dt) }
    }

    inner class PetHeadAction : ActorCommand() {
        private val actionName = "petHead"
        override fun describe(): String = actionName
        /**
         * Plays the petting animation once on track 0. update relies on waitTrackThen to end the
         * command after that track.
         */
        override fun start() {
            human.setHeadVariation(HeadTrackingActor.HeadVariation.RANDOM)
            trackManager.playOnTrack(0, AnimParams("dog/pet_the_dog", false, false, false, 1f))
        }
        override fun update(dt: Float) { waitTrackThen(0, dt) }
    }

    inner class SausageAction : ActorCommand() {
        private val actionName = "sausage"
        override fun describe(): String = actionName
        /**
         * The sausage counts as a throw. Zeroing all three velocity components keeps grandpa still
         * while the animation plays.
         */
        override fun start() {
            throwCount--
            setSausageHighlighted(true)
            val velocity = movementController.velocity
            velocity.data[0] = 0f
            velocity.data[1] = 0f
            velocity.data[2] = 0f
            trackManager.play(0, "dog/sosiska", false)
        }
        override fun update(dt: Float) {
            // Returns false until track 0 is complete. The first call after that shows the sprite
            // at the "sosiska" bone plus mouthOffset and un-highlights the slot. Later calls ease
            // the scale toward 0.70312494 and y toward 6 units higher, keeping exp(-dt) of each
            // gap.
            moveUntil(dt) {
                val te = actor.trackEntries[0]
                val sprite = checkNotNull(sausageSprite)
                if (te == null || te.isComplete) {
                    val mouthPos = actor.getWorldBonePosition("sosiska")
                    if (!sprite.isVisible) {
                        setSausageHighlighted(false)
                        sprite.isVisible = true
                        sprite.worldPositionXY = mouthPos.plus(mouthOffset)
                        sprite.worldZ = actor.worldZ
                        return@moveUntil false
                    }
                    val decay = exp(-dt)
                    sprite.scale = (sprite.scale - 0.70312494f) * decay + 0.70312494f
                    val targetY = mouthPos.data[1] + mouthOffset.data[1] + 6f
                    sprite.worldY = targetY + (sprite.worldY - targetY) * decay
                    // Example: a scale gap of 0.078 falls below 0.01 after about 2 s, since
                    // ln(7.8) ≈ 2.05.
                    return@moveUntil Math.abs(sprite.scale - 0.70312494f) < 0.01f
                }
                false
            }
        }
    }

    open inner class ThrowInMouthAction : ActorCommand() {
        private val actionName = "throwInMouth"
        override fun describe(): String = actionName

        /**
         * Only the event with index 5 and type "stick" releases the stick, which shows the sprite
         * and starts the flight in update.
         */
        private fun onStickEvent(e: SpineAnimationState, i: Int, trackEntry: SpineTrackEntry, typeName: String) {
            // Событие броска палки в анимации
            if (i == 5 && typeName == "stick") {
                stickThrown = true
                stickSprite?.isVisible = true
            }
        }

        override fun start() {
            if (finished) { complete(); return }
            // Resets the flight state. It clears earlier catchEvent listeners before adding a
            // one-shot one, so a catch hides the stick only once for this throw.
            throwCount--
            throwProgress = 0f
            stickThrown = false
            val entry = trackManager.play(0, "dog/throw_stick", false, true)
            entry?.setListener { e, i, trackEntry, typeName -> onStickEvent(e, i, trackEntry, typeName) }
            val s = checkNotNull(fetchScript)
            s.catchEvent.removeAll()
            s.catchEvent.listenOnce { resetStick() }
        }

        private fun resetStick() {
            stickThrown = false
            stickSprite?.isVisible = false
        }

        override fun update(dt: Float) {
            if (finished) { complete(); return }
            if (stickThrown) {
                val from = Vector2(actor.worldX, actor.worldY)
                val s = checkNotNull(fetchScript)
                val te = checkNotNull(s.actor.trackEntries[0])
                // Time left until the dog's track 0 reaches 1 s, scaled by timeScale. Example:
                // trackTime 0.4 at timeScale 1 gives 0.6 s, and a dt of 1/60 covers (1 −
                // progress)/36. The step grows as the remaining time shrinks. Progress reaches 1
                // once dt is at least the remaining duration.
                val effectiveDuration = (30 / 30f - te.trackTime) / te.timeScale
                val startPos = from.plus(stickCatchOffset)
                // The flight ends at the dog's position minus sausageOffset, which is roughly its
                // mouth.
                val dogPos = Vector2(s.dogActor.worldX, s.dogActor.worldY).minus(sausageOffset)
                throwProgress += (1f - throwProgress) * dt / effectiveDuration
                val pos = startPos.plus(dogPos.minus(startPos).times(throwProgress))
                val sprite = checkNotNull(stickSprite)
                sprite.worldX = pos.data[0]
                sprite.worldY = pos.data[1]
                sprite.worldZ = actor.worldZ
                // Both petScale values are 0.75, so the scale stays constant. Rotation goes from
                // −37° to −397°, one full turn, converted to radians by 0.017453292.
                sprite.scale = petScale.data[0] + (petScale.data[1] - petScale.data[0]) * throwProgress
                sprite.rotation = (throwArcOffset.data[0] + (throwArcOffset.data[1] - throwArcOffset.data[0]) * throwProgress) * 0.017453292f
                if (throwProgress >= 1f) {
                    stickThrown = false
                    sprite.isVisible = false
                    scriptQueue.post(EventQueue.Event("dog_fetch_catch", this@DogFetchScene))
                }
            } else if (throwProgress > 1.0E-6f) {
                // Progress above zero means a flight has finished, so the command ends. Before
                // release, the stick follows grandpa until the dog's current behavior is enabled,
                // and then the command ends without a throw.
                complete()
            } else {
                val behavior = fetchScript?.currentBehavior()
                if (behavior == null || !behavior.isEnabled) {
                    updateStick(dt)
                } else {
                    complete()
                }
            }
        }
    }

    /**
     * Бросок палки через собаку к точке узла 5.
     */
    inner class ThrowOverAction(private val throwOffsetX: Float) : ThrowInMouthAction() {
        private val actionName = "throwOver"
        override fun describe(): String = actionName

        /**
         * Unlike ThrowInMouthAction, the flight is linear and lasts 1 s: progress grows by dt and
         * is clamped to 0–1. It posts no catch event. Example: node 5 at x 600 with throwOffsetX
         * −20 gives a landing x of 580, at y 0.
         */
        override fun update(dt: Float) {
            if (finished) { complete(); return }
            if (stickThrown) {
                val from = Vector2(actor.worldX, actor.worldY)
                val startPos = from.plus(stickCatchOffset)
                val delta = nodes.getNode(5).position.copy()
                delta.data[0] -= throwOffsetX + 40f
                delta.data[1] = 0f
                throwProgress += dt / 1f
                throwProgress = min(max(throwProgress, 0f), 1f)
                val pos = startPos.plus(delta.minus(startPos).times(throwProgress))
                val sprite = checkNotNull(stickSprite)
                sprite.worldX = pos.data[0]
                sprite.worldY = pos.data[1]
                sprite.worldZ = actor.worldZ
                sprite.scale = petScale.data[0] + (petScale.data[1] - petScale.data[0]) * throwProgress
                // Spins from 143° to −540°, a turn of 683°.
                sprite.rotation = (catchOffset.data[0] + (catchOffset.data[1] - catchOffset.data[0]) * throwProgress) * 0.017453292f
                if (throwProgress >= 1f) {
                    stickThrown = false
                    complete()
                }
            } else {
                updateStick(dt)
            }
        }
    }

    /**
     * Positions are world offsets. throwArcOffset and catchOffset hold start and end angles in
     * degrees.
     */
    companion object {
        /**
         * Bounds for the random number of throws per scene.
         */
        private val throwCountRange = IntRangeSpec(3, 5)
        private val dogStartOffset = Vector2(-45f, 0f)
        val stickOffsetMirrored = Vector2(45f, 5f)
        val stickCatchOffset = Vector2(-95f, -83f)
        val sausageOffset = Vector2(-36f, 70f)
        val stickOffsetAlt = Vector2(-45f, -0.0f)
        val throwArcOffset = Vector2(-37f, -397f)
        val petScale = Vector2(0.75f, 0.75f)
        val mouthOffset = Vector2(-9f, 5f)
        /**
         * −9 + −90 = −99.
         */
        val mouthOffsetLeftX = mouthOffset.data[0] + -90f
        val catchOffset = Vector2(143f, -540f)
    }
}
