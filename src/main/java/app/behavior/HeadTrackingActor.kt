package app.behavior

import app.scene.ScriptPairScenario
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import yo.lib.mp.gl.landscape.core.LandscapeView
import platform.Platform
import app.platform.DebugOptions
import util.DirectionUtil
import geom.Vector2
import app.tracks.HandTracks
import rs.core.severe
import rs.core.log
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/**
 * Routes events from the main track 0 to the hand tracks 1 and 2 and to head tracks 3 and 4,
 * attaches items to hand or custom skeleton slots, and keeps head animation looping in one of
 * several variations.
 */
abstract class HeadTrackingActor(landscapeView: LandscapeView) : IxriTix(landscapeView) {
    /**
     * onAnimationEvent acts on RANDOM and RANDOM_FORWARD only; TARGET and NONE leave the head
     * tracks as they are there.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET
    }

    /**
     * The generator is built on first use, seeded from Platform.getRandomSeed(), and shared by footstep
     * sound picks and forward head picks.
     */
    private val random: Random by lazy { createRandom() }
    /**
     * Set by attachItem: it holds the last slotType given, except that it becomes 2 once slotType
     * 0 has been used while both hands hold items; detachItem does not reset it.
     */
    var itemSlotType = 0
        private set
    var isHeadActive: Boolean = false
    /**
     * Along with itemBoneName, set only through setItemSlot; attachItem with slotType 3 throws via
     * checkNotNull if these are still null.
     */
    private var itemSlotName: String? = null
    private var itemBoneName: String? = null
    var baseAnimName: String? = null
    var headTarget: ScriptPairScenario? = null
    /**
     * Countdown in the units of updateHeadTracking's dt. It starts at 0, so the first update with
     * a non-negative dt triggers a random head pick; setHeadVariation sets Int.MAX_VALUE unless
     * given a timer.
     */
    private var headTimer = 0
    /**
     * When non-null, updateHeadTracking aims the head on track 4 toward this actor;
     * setHeadVariation overwrites it, clearing it when no target is passed.
     */
    var targetActor: Actor? = null
    var headVariation: HeadVariation = HeadVariation.RANDOM
        private set
    /**
     * Blend time of the empty animation queued on track 3 before each random head clip.
     */
    val headBlendTime = 0.3f
    /**
     * One flag per hand index (0 and 1): attachItem sets it, detachItem clears both, and
     * hasItemInHand reads them.
     */
    val sideFlags = arrayOf(false, false)
    val isEnabled = true
    override val sortIndex: Int = 8

    /**
     * All five straight walk clips share the range 15 to 30; any other clip name maps to null,
     * both here and in getWalkFrameRange.
     */
    private val walkFrameRanges = mapOf(
        "walk/0" to Pair(15, 30),
        "walk/45" to Pair(15, 30),
        "walk/from_45" to Pair(15, 30),
        "walk/90" to Pair(15, 30),
        "walk/from_90" to Pair(15, 30),
    )

    override val frameRangeMap: Map<String, Pair<Int, Int>> get() = walkFrameRanges

    /**
     * Only track 0 events are handled. name is the clip already recorded for the track and is
     * compared with data.name to decide whether the head clip must change.
     */
    override fun onAnimationEvent(track: Int, data: AnimParams, entry: SpineTrackEntry?) {
        val script = script as? ScriptHuman ?: return
        val name = trackNames[track]
        val entry0 = trackEntries[0]
        if (track == 0) {
            // Track 0's entry holds one listener, so each one set below also calls the one before.
            var listener0: SpineTrackEntry.Listener? = null
            // The footstep listener is set only when the new clip is under the default animation,
            // e.g. defaultAnimation "walk" and data.name "walk/0".
            if (entry0 != null) {
                if (data.name.startsWith(defaultAnimation + "/")) {
                    listener0 = SpineTrackEntry.Listener { state, i, trackEntry, eventName ->
                        onFootstepEvent(this, script, state, i, trackEntry, eventName)
                    }
                    entry0.setListener(listener0)
                }
            }
            // Side i drives track i + 1, so hand 0 uses track 1 and hand 1 uses track 2.
            for (i in 0..1) {
                val handSideAnimName = script.handAnimFor(data.name, i)
                // An empty name from handAnimFor, or no entry on track 0, means the side has no
                // hand clip, so its track fades out over 0.2.
                if (entry0 != null && handSideAnimName != "") {
                    // With data.flag set, the hand clip waits for a track 0 event with index 0
                    // instead of starting now.
                    if (data.flag) {
                        // The current listener is captured in a val because listener0 is
                        // reassigned right after; without it the new listener would call itself
                        // instead of the footstep or other-side listener.
                        val before = listener0
                        listener0 = SpineTrackEntry.Listener { state, i1, trackEntry, eventName ->
                            before?.onEvent(state, i1, trackEntry, eventName)
                            onEventPlayAnimation(
                                script,
                                i,
                                data,
                                handSideAnimName,
                                state,
                                i1,
                                trackEntry,
                                eventName
                            )
                        }
                        entry0.setListener(listener0)
                    } else {
                        // Starts the hand clip at once, forcing queue off, speed NaN and no
                        // reversal, unlike the deferred path, which keeps data's queue flag.
                        script.trackManager.playOnTrack(
                            i + 1,
                            data.copy(name = handSideAnimName, queue = false, speed = Float.NaN, reversed = false)
                        )
                    }
                } else {
                    script.trackManager.stop(i + 1, 0.2f)
                }
            }
            // Head clips are refreshed only for flippable clips; otherwise both head tracks fade
            // out over 0.08.
            if (entry0 != null && script.allowsFlip(data.name)) {
                val oldPrefix = script.handTrackPrefix(name)
                val newPrefix = script.handTrackPrefix(data.name)
                // A new head clip is chosen when track 3 is empty, or when both prefixes exist and
                // differ; an unchanged prefix leaves the running head clip alone.
                if (trackNames[3].isEmpty() || (oldPrefix != null && newPrefix != null && newPrefix != oldPrefix)) {
                    when (headVariation) {
                        HeadVariation.TARGET -> {}
                        HeadVariation.RANDOM -> playHeadAnimation(true)
                        HeadVariation.RANDOM_FORWARD -> playHeadAnimationForward()
                        else -> {}
                    }
                }
            } else {
                script.trackManager.stop(3, 0.08f)
                script.trackManager.stop(4, 0.08f)
            }
        }
    }

    /**
     * The offset vector is rotated in place, so a caller-supplied Vector2 comes back changed; each
     * call that uses the defaults gets fresh zero vectors.
     */
    fun attachItem(
        handIndex: Int,
        slotType: Int,
        itemName: String,
        itemActor: Actor?,
        cropX: Float,
        cropY: Float,
        offset: Vector2 = Vector2(0f),
        startOffset: Vector2 = Vector2(0f),
        rotation: Float = 0.0f,
        angle: Float = 0.0f
    ) {
        // slotType 2 uses center_obj for hand 0 and an empty name for hand 1, slotType 3 uses the
        // names from setItemSlot, and any other type picks object_l for hand 0 and object_r for
        // every other index.
        val slotName = when {
            slotType == 2 -> if (handIndex == 0) "center_obj" else ""
            slotType == 3 -> checkNotNull(itemSlotName)
            handIndex == 0 -> "object_l"
            else -> "object_r"
        }
        val boneName = when {
            slotType == 2 -> if (handIndex == 0) "center_obj" else ""
            slotType == 3 -> checkNotNull(itemBoneName)
            handIndex == 0 -> "object_l"
            else -> "object_r"
        }
        // Hand slots get an extra 90 degrees: angle 0 with slotType 0 gives 90, while slotType 2
        // or 3 keeps 0.
        val adjustedAngle = angle + if (slotType == 2 || slotType == 3) 0.0f else 90.0f
        // Rotate the offset by the attachment angle
        val radians = (0.017453292f * adjustedAngle).toDouble()
        val sinValue = sin(radians).toFloat()
        val cosValue = cos(radians).toFloat()
        // Both components are copied first because the new y needs the old x.
        val offsetX = offset.x
        val offsetY = offset.y
        offset.x = offsetX * cosValue - offsetY * sinValue
        offset.y = offsetX * sinValue + offsetY * cosValue
        if (DebugOptions.TRACE_ITEM && isDebug) log("===$name.attachItemToHand(slot=${slotName} bone=${boneName} item=${itemName} angle=${adjustedAngle})")
        if (itemActor != null) {
            // An item actor, when given, must be a IxriTix, or check throws.
            check(itemActor is IxriTix)
            this.attachIxriTix(
                slotName,
                boneName,
                cropX,
                cropY,
                adjustedAngle,
                startOffset.x,
                startOffset.y,
                offset.x,
                offset.y,
                rotation,
                true,
                itemActor
            )
        } else {
            this.attachActor(
                slotName,
                boneName,
                cropX,
                cropY,
                adjustedAngle,
                startOffset.x,
                startOffset.y,
                offset.x,
                offset.y,
                rotation,
                true,
                itemName
            )
        }
        // handIndex must be 0 or 1, or the array access throws.
        sideFlags[handIndex] = true
        // Example: hand 0 with slotType 0 gives 0; a following hand 1 with slotType 0 finds both
        // flags set and gives 2.
        itemSlotType = if (slotType == 0 && sideFlags[0] && sideFlags[1]) 2 else slotType
    }

    /**
     * Movement is driven by the animations, with these ranges and track speed as the subclass
     * defaults.
     */
    init {
        idleRange = 50f
        walkRange = 2.2f
        runRange = 5f
        movementMode = IxriTix.MovementMode.BY_ANIMATION
        trackSpeed = 10f
    }

    companion object {
        /**
         * Plays one of footsteps1 to footsteps7, chosen uniformly by nextInt(7) + 1, only for a
         * "step" event whose index is 5, then applies pan and volume to it.
         */
        private fun onFootstepEvent(
            f: HeadTrackingActor, m: ScriptHuman, state: SpineAnimationState, i: Int, entry: SpineTrackEntry, eventName: String
        ) {
            if (i == 5 && eventName == "step") {
                val stepSound = m.stateInfo.playSound("footsteps${f.random.nextInt(7) + 1}.ogg")
                m.stateInfo.applyPanAndVolume(stepSound)
            }
        }

        /**
         * Starts hand clip s on track i + 1 only for events with index 0, keeping data's other
         * fields apart from speed and reversal.
         */
        private fun onEventPlayAnimation(
            m: ScriptHuman, i: Int, data: AnimParams, s: String, state: SpineAnimationState, i1: Int, entry: SpineTrackEntry, stringValue: String
        ) {
            if (i1 == 0) {
                m.trackManager.playOnTrack(i + 1, data.copy(name = s, speed = Float.NaN, reversed = false))
            }
        }

        /**
         * Completing a random head clip starts another one with randomDelay false, so track 3
         * keeps looping until it is stopped or animationOverride turns false.
         */
        private fun onHeadAnimationDone(f: HeadTrackingActor) {
            f.playHeadAnimation(false)
        }

        private fun onForwardAnimationDone(f: HeadTrackingActor) {
            f.playHeadAnimationForward()
        }

        val baseWalkNames = listOf(
            "walk/0_to_45",
            "walk/0_to_from_45",
            "walk/0_to_90",
            "walk/0_to_from_90",
            "walk/45_to_0",
            "walk/45_to_90",
            "walk/90_to_0",
            "walk/90_to_45",
            "walk/from_45_to_0",
            "walk/from_45_to_from_90",
            "walk/from_90_to_0",
            "walk/from_90_to_from_45"
        )
        /**
         * Holds 24 names: each base name with _left, followed by each with _right.
         */
        val allWalkNames = baseWalkNames.map { "${it}_left" } + baseWalkNames.map { "${it}_right" }
        /**
         * Each of these pairs holds the _left clip at index 0 and the _right clip at index 1;
         * resetPhase relies on that order.
         */
        val walk0To45Names = arrayListOf("walk/0_to_45_left", "walk/0_to_45_right")
        val walk0ToFrom45Names = arrayListOf("walk/0_to_from_45_left", "walk/0_to_from_45_right")
        val walk0To90Names = arrayListOf("walk/0_to_90_left", "walk/0_to_90_right")
        val walk0ToFrom90Names = arrayListOf("walk/0_to_from_90_left", "walk/0_to_from_90_right")
        private val walk45To0Names = arrayListOf("walk/45_to_0_left", "walk/45_to_0_right")
        private val walk45To90Names = arrayListOf("walk/45_to_90_left", "walk/45_to_90_right")
        private val walk90To0Names = arrayListOf("walk/90_to_0_left", "walk/90_to_0_right")
        private val walk90To45Names = arrayListOf("walk/90_to_45_left", "walk/90_to_45_right")
        private val walkFrom45To0Names = arrayListOf("walk/from_45_to_0_left", "walk/from_45_to_0_right")
        val walkFrom45ToFrom90Names = arrayListOf("walk/from_45_to_from_90_left", "walk/from_45_to_from_90_right")
        private val walkFrom90To0Names = arrayListOf("walk/from_90_to_0_left", "walk/from_90_to_0_right")
        private val walkFrom90ToFrom45Names = arrayListOf("walk/from_90_to_from_45_left", "walk/from_90_to_from_45_right")

        /**
         * Maps the main clip to a head folder; transitions use their target angle, e.g.
         * "walk/45_to_90" uses the 90 folder. Unlisted clips return null, and callers fall back to
         * "tracks/head2/0/".
         */
        private fun trackForAnimation(animName: String) = when (animName) {
            "walk/from_45" -> "tracks/head2/from_45/"
            "walk/45" -> "tracks/head2/45/"
            "walk/from_90" -> "tracks/head2/from_90/"
            "walk/90" -> "tracks/head2/90/"
            "walk/45_to_90" -> "tracks/head2/90/"
            "walk/0_to_45" -> "tracks/head2/45/"
            "walk/90_to_45" -> "tracks/head2/45/"
            "walk/0" -> "tracks/head2/0/"
            "home_in/direct" -> "tracks/head2/0/"
            "home_in/scene" -> "tracks/head2/0/"
            else -> null
        }

        private fun createRandom(): Random = Random(Platform.getRandomSeed())

    }

    /**
     * Does nothing unless the script is a ScriptHuman with animationOverride set. Left or right is
     * picked with the default Random, not the seeded field, and randomDelay is passed inverted as
     * the third AnimParams argument.
     */
    private fun playHeadAnimation(randomDelay: Boolean) {
        val script = script as? ScriptHuman ?: return
        if (!script.animationOverride) return
        val track = trackForAnimation(trackNames[0]) ?: "tracks/head2/0/"
        val direction = listOf("head_left", "head_right").random(Random)
        val animName = track + direction
        if (script.spineObject.state.hasAnimation(animName)) {
            val name = trackNames[3].substringAfter('/')
            // The blend to empty is delayed by randomHeadDelay of the current track 3 clip name
            // after its first '/'.
            script.spineObject.state.addEmptyAnimation(3, headBlendTime, script.randomHeadDelay(name))
            val entry = script.trackManager.playOnTrack(
                3,
                AnimParams(animName, false, !randomDelay, false, script.randomHeadDelay("head"), Float.NaN, reversed = false)
            ) ?: return
            entry.runOnComplete { onHeadAnimationDone(this) }
        } else {
            // A missing clip is reported only outside the fallback 0 folder, but track 3 fades out
            // in both cases.
            if (track != "tracks/head2/0/" && !spineObject.state.hasAnimation(animName)) {
                severe("=== $name: Head animation not found: $animName")
            }
            script.trackManager.stop(3, 0.08f)
        }
        // Track 4, the target aim, always fades out here, whichever branch ran.
        script.trackManager.stop(4, 0.08f)
    }

    /**
     * forwardHeads index 1 is the rest pose. First the head returns to rest from the current pose:
     * directly from pose 0, by replaying pose 2, or from pose 3 by way of pose 2. It then moves
     * from rest to pose 0, 2 or 3, each picked with chance 1/3; pose 3 is reached by way of pose
     * 2.
     */
    private fun playHeadAnimationForward() {
        val script = script as? ScriptHuman ?: return
        if (!script.animationOverride) return
        val forwardBase = HandTracks.forwardHeads
        val restPose = forwardBase[1]
        val nextPose = when (random.nextInt(3)) {
            0 -> forwardBase[0]
            1 -> forwardBase[2]
            else -> forwardBase[3]
        }
        val currentPose = trackNames[3]
        when (currentPose) {
            forwardBase[0] -> {
                script.trackManager.playOnTrack(3, AnimParams(restPose, false, true, false, script.randomHeadDelay(currentPose), Float.NaN, reversed = false))
            }

            forwardBase[2] -> {
                script.trackManager.playOnTrack(3, AnimParams(currentPose, false, true, true, script.randomHeadDelay(currentPose), Float.NaN, reversed = false))
                script.trackManager.playOnTrack(3, AnimParams(restPose, false, true, false, 0f, Float.NaN, reversed = false))
            }

            forwardBase[3] -> {
                script.trackManager.playOnTrack(3, AnimParams(currentPose, false, true, true, script.randomHeadDelay(currentPose), Float.NaN, reversed = false))
                script.trackManager.playOnTrack(3, AnimParams(forwardBase[2], false, true, true, 0f, Float.NaN, reversed = false))
                script.trackManager.playOnTrack(3, AnimParams(restPose, false, true, false, 0f, Float.NaN, reversed = false))
            }

            else -> {}
        }

        // nextPose is always one of the three listed entries, so the else branch is never taken;
        // checkNotNull throws only if playOnTrack returns null.
        val entry = checkNotNull(
            when (nextPose) {
                forwardBase[0] -> script.trackManager.playOnTrack(3, AnimParams(nextPose, false, true, false, script.randomHeadDelay(restPose), Float.NaN, reversed = false))
                forwardBase[2] -> script.trackManager.playOnTrack(3, AnimParams(nextPose, false, true, false, script.randomHeadDelay(restPose), Float.NaN, reversed = false))
                forwardBase[3] -> {
                    script.trackManager.playOnTrack(3, AnimParams(forwardBase[2], false, true, false, script.randomHeadDelay(restPose), Float.NaN, reversed = false))
                    script.trackManager.playOnTrack(3, AnimParams(nextPose, false, true, false, 0f, Float.NaN, reversed = false))
                }

                else -> null
            }
        )
        // Completion calls this method again, keeping the forward head cycle running.
        entry.runOnComplete { onForwardAnimationDone(this) }
        script.trackManager.stop(4, 0.08f)
    }

    /**
     * Returns direction × 0.5 × (duration × speed factor) × targetDistance, scaled by 1.35 under
     * INERTIA. Example: direction 1, duration 2, factor 1, distance 10 gives 10, or 13.5 with
     * inertia. Returns 0 for a non-ScriptHuman script.
     */
    protected fun computeAnimationOffset(animName: String, direction: Float, targetDistance: Float): Float {
        val h = script as? ScriptHuman ?: return 0f
        val headScale = 0.5f
        val adjustedDistance = direction * headScale
        val duration = spineObject.state.getAnimationDuration(animName) * h.getSpeedFactor(0, animName)
        // A zero or NaN duration fails this test and throws.
        if (!(duration > 0.000001f)) error("probably animation ${animName} not found, skeleton=${spineObject.skelHash}, loaded=${spineObject.isLoaded}")
        var headXOffset = adjustedDistance * duration * targetDistance
        when (h.movementController.inertiaMode) {
            IxriTix.InertiaMode.INERTIA -> headXOffset *= 1.35f
            IxriTix.InertiaMode.NO_INERTIA -> {}
        }
        return headXOffset
    }

    fun updateHeadTracking(dt: Int) {
        val h = script as? ScriptHuman ?: return
        headTimer -= dt
        // On expiry, setHeadVariation(RANDOM) also clears targetActor and sets the timer to
        // Int.MAX_VALUE, so the target check below returns and aiming stops.
        if (headTimer <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }

        val target = targetActor ?: return
        val animName = trackForAnimation(trackNames[0]) ?: "tracks/head2/0/"
        var headAngle = h.getAnimationAngle(trackNames[0])
        // A near-zero clip angle is replaced with 30.
        if (abs(headAngle) < 1e-6f) headAngle = 30
        // The head point is 50 units above the world position; both it and the target are taken to
        // image space, and x is flipped by the facing sign.
        val headPosition = h.toImageSpace(h.worldPosition + Vector2(0f, 50f))
        val result = (h.toImageSpace(Vector2(target.worldX, target.worldZ)) - headPosition).normalize()
        result.x *= DirectionUtil.sign(direction)
        val dir = atan2(result.y, result.x) * 57.29578f
        // alpha is the angle difference over 45 degrees, clamped to -1..1. Example: dir 60 and
        // headAngle 30 give 0.667, so head_left is used at weight 0.667; dir 0 gives -0.667, so
        // head_right is used at weight 0.667.
        val alpha = min(max((dir - headAngle) / 45f, -1f), 1f)
        val index = if (alpha > 0f) 0 else 1
        val headAnimNames = listOf("head_left", "head_right")
        val headAnimName = animName + headAnimNames[index]
        // Track 4 restarts only when the clip name changes; its weight is updated on every call.
        if (trackNames[4] != headAnimName) h.trackManager.playOnTrack(4, AnimParams(headAnimName, false, false, false, 0f, Float.NaN, reversed = false))
        trackEntries[4]?.alpha = abs(alpha)
    }

    /**
     * For "walk", phase 2 ends on end_right and any other phase ends on end_left.
     */
    override val endAnimation get() = if (defaultAnimation == "walk") {
        if (phase == 2) "${defaultAnimation}/end_right" else "${defaultAnimation}/end_left"
    } else {
        super.endAnimation
    }

    fun setHeadVariation(type: HeadVariation, target: Actor? = null, timer: Int = Int.MAX_VALUE) {
        headVariation = type
        targetActor = target
        headTimer = timer
    }

    fun hasItemInHand() = sideFlags[0] || sideFlags[1]

    /**
     * Clears the custom slot and all three standard slots no matter which held the item, and
     * removes only itemName from actorAttachments.
     */
    fun detachItem(itemName: String) {
        itemSlotName?.let { spineObject.removeSkeletonFromSlot(it) }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        actorAttachments.remove(itemName)
        sideFlags[0] = false
        sideFlags[1] = false
    }

    fun setItemSlot(slotName: String, boneName: String) {
        this.itemSlotName = slotName
        this.itemBoneName = boneName
    }

    /**
     * Straight clips keep the phase. Left transitions give 1 before their halfway point and 2
     * after; right transitions give the reverse. Example: trackTime 0.3 of 1.0 gives 1 for a left
     * clip and 2 for a right one. Any unlisted clip, such as walk/0_to_90_left, sets phase 0.
     */
    override fun resetPhase() {
        val trackAnimation = trackNames[0]
        val newPhase = when (trackAnimation) {
            "$defaultAnimation/default", "$defaultAnimation/0", "$defaultAnimation/45", "$defaultAnimation/90", "$defaultAnimation/from_45", "$defaultAnimation/from_90" -> phase
            walk0To45Names[0], walk0ToFrom45Names[0], walk45To90Names[0], walkFrom45ToFrom90Names[0], walk90To45Names[0], walkFrom90ToFrom45Names[0], walk45To0Names[0], walkFrom45To0Names[0] -> {
                val e = mainTrackEntry
                if ((e.trackTime / e.trackDuration).coerceIn(0f, 1f) < 0.5f) 1 else 2
            }

            walk0To45Names[1], walk0ToFrom45Names[1], walk45To90Names[1], walkFrom45ToFrom90Names[1], walk90To45Names[1], walkFrom90ToFrom45Names[1], walk45To0Names[1], walkFrom45To0Names[1] -> {
                val e = mainTrackEntry
                if ((e.trackTime / e.trackDuration).coerceIn(0f, 1f) < 0.5f) 2 else 1
            }

            else -> 0
        }
        phase = newPhase
    }

    /** The walk frame range of the clip on the main track. */
    open fun getWalkFrameRange(phase: Int): Pair<Int, Int>? = walkFrameRanges[trackNames[0]]

    abstract fun createHomeInAction(): ScriptHuman.HomeInAction?

    /** The body clip of home-out mode [i] and the door's clip that plays with it. */
    abstract fun homeOutAnimPair(i: Int): Pair<String, String>
}
