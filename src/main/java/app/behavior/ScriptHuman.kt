/*
 * Drives a human actor's body, hand and home animations. It picks the clip chains between the 0,
 * 45, 90, from_45 and from_90 walk directions, works out the body angle from a clip's name and
 * progress, and sets blend times between clips. runOrCallback chooses a rotation clip through
 * findRotationAnim. playFlipThen plays it, flips direction on completion and then plays a
 * follow-up rotation or transition before the caller's lambda runs. The clip on track 0 drives the
 * body, and tracks 1 and 2 carry the per-hand clips. onDirectionChanged sets transitioning while
 * it swaps them, so getTransitionTime returns 0 meanwhile. The home-out and home-in commands set
 * pseudoZ while the actor is in the doorway and reset it to NaN when they complete.
 */
package app.behavior

import app.action.ActorCommand
import app.action.WaitDoorBehavior
import app.action.ZTransition
import app.tracks.BodyTracks
import app.character.ActorScript
import app.character.VillageLandscape
import common.Config
import util.DirectionUtil
import events.EventQueue
import app.tracks.HandTracks
import app.util.MathUtil
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import hashing.Hashing
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sign
import rs.core.log
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Base script for a human actor: walks and turns between the 0/45/90 directions
 * using rotation and transition animations, updates head tracking, and plays
 * hand animations for carried items.
 */
abstract class ScriptHuman(id: String, actor: HeadTrackingActor) : ActorScript(id, actor) {
    /**
     * Casts actor on every read. Kotlin's `as` throws ClassCastException if actor is not a
     * HeadTrackingActor.
     */
    val human: HeadTrackingActor
        get() = actor as HeadTrackingActor

    /** Track time after which the home-out action clears the pseudo-Z. */
    protected var pseudoZTime = 1f

    /** Time before the end of the home-out animation at which the action completes. */
    protected var endOffset = .1f

    /**
     * Multiplies actor.walkScale for the eight directional walk transitions listed in
     * getSpeedFactor. At 1 those clips run at plain walk speed.
     */
    private var walkTransitionScale = 1f

    /** Base walk animation names, empty when the human is not enabled. */
    val directionAnims = if (human.isEnabled) HeadTrackingActor.baseWalkNames else emptyList()

    /**
     * Kotlin runs initialisers in declaration order, so this runs after directionAnims is set but
     * before animationOverride and nearbyActors are initialised. Nothing that switchToWalk reaches
     * may rely on those two.
     */
    init {
        switchToWalk()
    }

    /**
     * Whether the head plays its random and forward turns between the body clips (see
     * HeadTrackingActor); a script whose clips move the head themselves turns it off.
     */
    open val animationOverride: Boolean = true

    /** Actors pushed apart by [pushNearbyActors]. */
    protected val nearbyActors = ArrayList<IxriTix>()

    /** Plays the rotation animation [prefix], flips the direction, then continues towards [next]. */
    private fun playFlipThen(prefix: String, next: String, forward: Boolean, lambda: () -> Unit) {
        // Plays the rotation clip once on the body track. Nothing else happens until it completes.
        val current = trackManager.playOnTrack(0,
                AnimParams(prefix, false, false))
        // If no entry comes back, lambda runs at once and direction is left as it was. Only the
        // completion path below flips it.
        if (current === null) {
            lambda.invoke()
            return
        }

        // The rotation speed is the product of the script's general speed and its
        // rotation-specific scale.
        current.timeScale = speedScale * rotationScale
        // The direction flip waits for the rotation clip to end, so the actor turns over at the
        // end of the turn and not at its start.
        current.runOnComplete {
            direction = DirectionUtil.opposite(direction)

            // Prefers a rotation out of next in the same sense. If only the opposite sense has
            // one, the same prefix plays again. If neither exists, a transition from the 90 or
            // from_90 pose into next is played instead.
            val rotation = findRotationAnim(next, forward)
                    ?: if (findRotationAnim(next, !forward) !== null) prefix else {
                        // A forward flip enters next from the 90 pose and a backward flip from the
                        // from_90 pose.
                        val preferredPad = if (forward) "90" else "from_90"
                        runTransitionAnimations("${actor.defaultAnimation}/$preferredPad", next,
                                true)?.runOnComplete { lambda.invoke() } ?: lambda.invoke()
                        // Leaves the completion handler here, so the rotation below is skipped and
                        // lambda runs from the transition's completion, or at once without one.
                        return@runOnComplete
                    }

            // Plays the chosen follow-up rotation. lambda waits for it to complete, or runs at
            // once if no entry is returned.
            val entry = trackManager.playOnTrack(0,
                AnimParams(rotation, false, false, true))

            if (entry == null)
                lambda.invoke()
            else
                entry.runOnComplete { lambda.invoke() }
        }
    }

    /** Body angle in degrees for a directional or transition animation name ending in [suffix]. */
    private fun rotationAngle(next: String, suffix: String, spineTime: Float, animationTime: Float): Int {
        // Matches the name's ending against fixed poses first, then against transitions whose
        // angle follows progress spineTime/animationTime. animationTime must be positive, because
        // 0 makes the ratio infinite or NaN. "walk/from_45" does not match "/45" because the
        // character before 45 is an underscore, not a slash.
        return when {
            next.endsWith("/45$suffix") || next.endsWith("/diagonal_walk_45$suffix") -> 45
            next.endsWith("/90$suffix") -> 90
            next.endsWith("/from_45$suffix") || next.endsWith("/diagonal_walk_from_45$suffix") -> -45
            next.endsWith("/from_90$suffix") -> -90
            // Example: "walk/0_to_45" at spineTime 0.5 of animationTime 1 gives 0.5 × 45 = 22.5,
            // which truncates to 22.
            next.endsWith("/0_to_45$suffix") -> (spineTime / animationTime * 45f).toInt()
            next.endsWith("/0_to_from_45$suffix") -> -(spineTime / animationTime * 45f).toInt()
            // Example: "walk/45_to_0" at 0.25 of 1 gives (1 − 0.25) × 45 = 33.75, which truncates
            // to 33.
            next.endsWith("/45_to_0$suffix") -> ((1 - spineTime / animationTime) * 45).toInt()
            next.endsWith("/from_45_to_0$suffix") -> -((1 - spineTime / animationTime) * 45).toInt()

            next.endsWith("/0_to_90$suffix") -> (spineTime / animationTime * 90).toInt()
            next.endsWith("/0_to_from_90$suffix") -> -(spineTime / animationTime * 90).toInt()
            next.endsWith("/90_to_0$suffix") -> ((1 - spineTime / animationTime) * 90).toInt()
            next.endsWith("/from_90_to_0$suffix") -> -((1 - spineTime / animationTime) * 90).toInt()

            // Runs from 45 up to 90. Example: at half progress it gives 22 + 45 = 67.
            next.endsWith("/45_to_90$suffix") -> (spineTime / animationTime * 45).toInt() + 45
            next.endsWith("/from_45_to_from_90$suffix") -> -45 - (spineTime / animationTime * 45).toInt()
            next.endsWith("/90_to_45$suffix") -> 90 - (spineTime / animationTime * 45).toInt()
            next.endsWith("/from_90_to_from_45$suffix") -> (spineTime / animationTime * 45).toInt() - 90

            // The flip clip peaks at mid-clip. Progress 0 or 1 gives 90 − 0.5 × 2 × 45 = 45, and
            // progress 0.5 gives 90. So the body swings out to 90 and back to 45.
            next.endsWith("/45_to_flip_45$suffix") -> (90f - abs(spineTime / animationTime - .5f) * 2 * 45).toInt()
            next.endsWith("/from_45_to_flip_from_45$suffix") -> -(90f - abs(spineTime / animationTime - .5f) * 2 * 45).toInt()
            // Example: at half progress, 90 − 22 = 68. By the end it reaches 45.
            next.endsWith("/90_to_flip_45$suffix") -> 90 - (spineTime / animationTime * 45).toInt()
            next.endsWith("/from_90_to_flip_from_45$suffix") -> (spineTime / animationTime * 45).toInt() - 90

            else -> 0
        }
    }

    /**
     * Used by onDirectionChanged to decide whether a swapped hand clip is a rotation. That choice
     * changes the AnimParams flags it is played with.
     */
    private fun isHandRotationAnim(s: String): Boolean {
        return s.contains("left_to_right") || s.contains("right_to_left") || s.startsWith("tracks/hand/rotation/")
    }

    /**
     * A clip of the default animation whose name contains "_to_". If defaultAnimation is "walk",
     * then "walk/0_to_45" qualifies while "walk/45" and "rotation/0" do not.
     */
    private fun isTransitionAnim(s: String): Boolean {
        return s.startsWith("${actor.defaultAnimation}/") && s.contains("_to_")
    }

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        // Only these directional walk transitions follow walk speed times walkTransitionScale; every other
        // clip uses the base factor.
        return if (name in listOf("walk/0_to_45", "walk/45_to_0", "walk/45_to_90", "walk/90_to_45", "walk/0_to_from_45",
                        "walk/from_45_to_0", "walk/from_45_to_from_90", "walk/from_90_to_from_45")) {
            // Example: walkScale 1.2 with walkTransitionScale 1 plays "walk/0_to_45" at factor
            // 1.2.
            actor.walkScale * walkTransitionScale
        } else
            super.getSpeedFactor(trackIndex, name)
    }

    /** Hand track animation for the given base animation and hand (index 0 = left, 1 = right). */
    open fun handAnimFor(baseAnim: String, idx: Int): String {
        // Throws IllegalStateException if the actor is not a HeadTrackingActor, before any flag is
        // read.
        check(actor is HeadTrackingActor)
        // A hand whose side flag is off gets no clip. Callers receive the empty string.
        if (!human.sideFlags[idx]) return ""
        // Slot type 0 carries in both hands with side-specific clips. Type 2 carries only with
        // hand 0, and hand 1 gets "". Every other type uses the lowered clips.
        val next = if (human.itemSlotType == 0) {
            if (idx == 0) "hand_carry_left" else "hand_carry_right"
        } else if (human.itemSlotType == 2) {
            if (idx == 0) "hand_carry" else ""
        } else {
            if (idx == 0) "hand_lowered_left" else "hand_lowered_right"
        }

        // The name used under the rotation folders. For slot type 0 it is the cross-over clip for
        // that hand, and other types reuse the plain clip name.
        val rotationAnim = if (human.itemSlotType == 0) {
            if (idx == 0) "hand_carry_left_to_right" else "hand_carry_right_to_left"
        } else if (human.itemSlotType == 2) {
            if (idx == 0) "hand_carry" else ""
        } else {
            if (idx == 0) "hand_lowered_left" else "hand_lowered_right"
        }
        // Only slot type 2 with hand 1 leaves both names empty. That case returns "" before any
        // path is built.
        if (next.isEmpty() && rotationAnim.isEmpty()) {
            return ""
        }

        // Specific base clips map to fixed folders. Anything else goes through handTrackPrefix,
        // and a null prefix becomes "". Example: "walk/45" with slot type 0 and hand 1 gives
        // "tracks/hand/45/hand_carry_right".
        return when {
            baseAnim == "bench/bench_sit" -> "tracks/hand/0/$next"
            baseAnim == "home_in/default" -> "tracks/hand/home_in/$next"
            baseAnim == "home_out/default" -> "tracks/hand/home_out/$next"
            baseAnim == "home_in/scene" -> "tracks/hand/home_in_scene/$next"
            baseAnim == "home_in/direct" || baseAnim == "home_in" -> "tracks/hand/home_in_direct/$next"
            baseAnim == HandTracks.sitAnims[0] || baseAnim == HandTracks.sitAnims[1] || baseAnim == HandTracks.sitAnims[2] -> "tracks/hand/0/$next"
            // This home-out clip always maps to the right-hand carry clip, whatever the slot type
            // or hand index, once the side flag has passed.
            baseAnim == BodyTracks.homeOutAnims[1] -> "tracks/hand/home_out/hand_carry_right"
            // Example: slot type 0 with hand 0 under "rotation/0" gives
            // "tracks/hand/rotation/hand_carry_left_to_right".
            baseAnim == "rotation/0" -> "tracks/hand/rotation/$rotationAnim"
            baseAnim == "rotation/45" -> "tracks/hand/rotation_45/$rotationAnim"
            baseAnim == "rotation/from_45" -> "tracks/hand/rotation_from_45/$rotationAnim"
            else -> handTrackPrefix(baseAnim)?.let { prefix -> "$prefix$next" }
        } ?: ""
    }

    /** Rotation animation to play before flipping from [walkAnim], or null if there is none. */
    protected open fun findRotationAnim(walkAnim: String, forward: Boolean): String? {
        // From any walk or run clip, a forward turn uses "rotation/0" and a backward turn uses
        // "rotation/from_0". This holds even when the human is disabled.
        if (walkAnim in walkRunAnimations) {
            return if (forward) "rotation/0" else "rotation/from_0"
        }
        // From the 45 pose only a forward turn of an enabled human has a rotation. It falls back
        // to "rotation/0" when the skeleton lacks "rotation/45".
        if (walkAnim == "${actor.defaultAnimation}/45") {
            if (forward && human.isEnabled) {
                return if (spineObject.state.hasAnimation("rotation/45")) "rotation/45" else "rotation/0"
            }
        } else if (walkAnim == "${actor.defaultAnimation}/from_45" && !forward && human.isEnabled) {
            return if (spineObject.state.hasAnimation("rotation/from_45")) "rotation/from_45" else "rotation/0"
        }
        // Any other clip, direction or disabled human yields null. runOrCallback then tries the
        // opposite sense or flips with no rotation.
        return null
    }

    /** Hand track prefix for [baseAnim], or null. */
    fun handTrackPrefix(baseAnim: String): String? = when (baseAnim) {
        "home_in/direct" -> "tracks/hand/home_in_direct/"
        "home_in/scene" -> "tracks/hand/home_in_scene/"
        "rotation/0" -> "tracks/hand/rotation/"
        "rotation/from_45" -> "tracks/hand/rotation_from_45/"
        "rotation/45" -> "tracks/hand/rotation_45/"
        else -> {
            // Walk animations: "walk/45" → "tracks/hand/45/".
            if (baseAnim.startsWith("walk/"))
                "tracks/hand/${baseAnim.substringAfter("walk/")}/"
            else null
        }
    }

    override fun runTransitionAnimations(cur: String, next: String, forward: Boolean, diff: Float, onFinish: (Boolean) -> Unit): SpineTrackEntry? {
        // Reads the clip currently on the body track, which may be absent.
        val current = spineObject.state.getCurrent(0)
        val animNamePrevious = current?.animationName
        // The fourth argument is true when the current clip is not one of directionAnims. That
        // includes no current entry (a null name), and every case for a disabled human, whose
        // directionAnims is empty.
        return super.playTransitionTracks(cur, next, forward, animNamePrevious !in directionAnims, diff, onFinish)
    }

    /** Random value between 1 and 2. */
    open fun randomHeadDelay(headAnim: String): Float {
        // The result is random on every call and ignores headAnim. Subclasses may override it per
        // head clip.
        return MathUtil.random(1f, 2f)
    }

    /** Body and companion animation names for the given home-out mode. */
    open fun getAnimPair(idx: Int): Pair<String, String> = human.homeOutAnimPair(idx)

    /** Idle animation matching the current body angle. */
    fun idleAnimName(): String {
        // With nothing on the body track there is no angle to read, so the front-facing idle is
        // used.
        val current = spineObject.state.getCurrent(0)
        if (current == null) {
            return "idle/0"
        }

        val angle = getAnimationAngleForTrack(current)
        // Buckets the angle into five idles. Examples: 30 gives idle/45, −20 gives idle/0, −21
        // gives idle/from_45, and 60 gives idle/90.
        return when {
            angle >= 60 -> "idle/90"
            angle >= 20 -> "idle/45"
            angle >= -20 -> "idle/0"
            angle >= -60 -> "idle/from_45"
            else -> "idle/from_90"
        }
    }

    /** Pushes actors on the same depth apart horizontally. */
    protected fun pushNearbyActors(dt: Float) {
        for (other in nearbyActors.iterator()) {
            // Only actors within one depth unit of each other are pushed.
            if (abs(actor.worldZ - other.worldZ) > 1.0) continue

            val dist = other.worldX - actor.worldX
            // The push grows as the gap shrinks below 40 and is zero at 40 or more.
            val force = 40f - abs(dist)
            if (force > 1e-6f) {
                // An exponential easing of dt. For dt = 1 it gives 1 − e^−0.5 ≈ 0.393, and it
                // approaches 1 for large dt.
                val radiusScale = 1f - exp(-dt * .5f).toFloat()
                // Splits the push evenly, moving each actor half of it away from the other.
                // Example: dist 10, force 30 and dt 1 give an offset of about 5.9, so the gap
                // grows to about 21.8. When dist is 0, sign is 0 and nothing moves.
                val offset = force * radiusScale * ((sign(dist) * .5f))
                actor.worldX = actor.worldX - offset
                other.worldX = other.worldX + offset
            }
        }
    }

    override fun getTurnAnimationNames(cur: String, next: String): Array<String>? {
        // The base table wins. The human-specific turns below are consulted only for an enabled
        // human when the base returned null.
        val found = super.getTurnAnimationNames(cur, next)
        if (!human.isEnabled || found != null) return found

        // From a walk or run clip, only the 90 and from_90 targets have turn clips here.
        if (cur in walkRunAnimations) {
            return when (next) {
                "${actor.defaultAnimation}/90" -> arrayOf("${actor.defaultAnimation}/0_to_90")
                "${actor.defaultAnimation}/from_90" -> arrayOf("${actor.defaultAnimation}/0_to_from_90")
                else -> null
            }
        }

        // Turning while staying at 45 uses the flip clip, whose angle swings out to 90 and back
        // (see rotationAngle).
        if (cur == "${actor.defaultAnimation}/45") {
            return when (next) {
                "${actor.defaultAnimation}/45" -> arrayOf("${actor.defaultAnimation}/45_to_flip_45")
                else -> null
            }
        }
        if (cur == "${actor.defaultAnimation}/from_45") {
            return when (next) {
                "${actor.defaultAnimation}/from_45" -> arrayOf("${actor.defaultAnimation}/from_45_to_flip_from_45")
                else -> null
            }
        }

        // From 90, a turn to 45 uses the flip clip, and a turn to from_45 passes back through 0.
        if (cur == "${actor.defaultAnimation}/90") {
            return when (next) {
                "${actor.defaultAnimation}/45" -> arrayOf("${actor.defaultAnimation}/90_to_flip_45")
                "${actor.defaultAnimation}/from_45" -> arrayOf("${actor.defaultAnimation}/90_to_0")
                else -> null
            }
        }
        if (cur == "${actor.defaultAnimation}/from_90") {
            return when (next) {
                "${actor.defaultAnimation}/45" -> arrayOf("${actor.defaultAnimation}/from_90_to_0")
                "${actor.defaultAnimation}/from_45" -> arrayOf("${actor.defaultAnimation}/from_90_to_flip_from_45")
                else -> null
            }
        }
        return null
    }

    fun updateColorTransform() {
        // Starts with the first four entries at 1 and the last four at 0. computeColorTransform
        // then adjusts them for the actor's distance before the skeleton receives them.
        val array = FloatArray(8) { 0f }
        array[0] = 1f
        array[1] = 1f
        array[2] = 1f
        array[3] = 1f
        landscapeView.getContext().computeColorTransform(array, actor.distanceMeters)
        spineObject.setColorTransform(array)
        spineObject.applyColorTransform()
    }

    override fun onFinish() {
        // After the base finish, the colour transform is recomputed and the head target is
        // cleared, so no tracking carries over to the next script.
        super.onFinish()
        updateColorTransform()
        human.targetActor = null
    }

    override fun onRun() {
        // An invisible human has its base clip name cleared before the base run logic sees it.
        if (!human.isVisible) human.baseAnimName = null
        super.onRun()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // The base update may have stopped the script, so nothing below runs once it is no longer
        // running.
        if (!isRunning) return
        // Head work happens only while the body clip is neither a rotation nor a transition.
        if (allowsFlip(actor.trackNames[0])) {
            check(actor.script is ScriptHuman) { "not a human script" }
            when (human.headVariation) {
                HeadTrackingActor.HeadVariation.NONE, HeadTrackingActor.HeadVariation.RANDOM -> {
                }

                // Only the TARGET variation updates head tracking each frame. dt is truncated from
                // Long to Int for it, and the other variations do nothing here.
                HeadTrackingActor.HeadVariation.TARGET -> human.updateHeadTracking(dt.toInt())
                HeadTrackingActor.HeadVariation.RANDOM_FORWARD -> {}
            }
        } else {
            // Fade out tracks 3 and 4.
            trackManager.stop(3, .08f)
            // During rotations and transitions, tracks 3 and 4 are faded out over 0.08.
            trackManager.stop(4, .08f)
        }
    }

    /** Moves hand attachments to the other side and, if [swapAnimations], swaps the hand animations. */
    override fun onDirectionChanged(swapAnimations: Boolean) {
        check(actor is HeadTrackingActor)
        // Attachments are reattached before the early return, so even the skipped cases get this.
        actor.reattachActors()
        // Slot types 2 and 3, or an active head, leave the hand attachments and hand clips as they
        // are.
        if (human.itemSlotType == 2 || human.itemSlotType == 3 || human.isHeadActive) {return}
        if (Config.isDebug && (debugLogging || actor.isDebug)) {
            log("===${actor.name}.onChangeDirection(swapAnimations=$swapAnimations)")
        }

        // Move hand attachments to the other hand.
        for (d in actor.actorAttachments.entries) {
            val a = d.value as IxriTix.Attachment
            val originalSlot = a.slot
            // An attachment moves to the other hand only when its slot and bone both name the same
            // hand object. Any other attachment is skipped.
            if (a.slot == "object_l" && a.bone == "object_l") {
                a.slot = "object_r"
                a.bone = "object_r"
            } else if (a.slot == "object_r" && a.bone == "object_r") {
                a.slot = "object_l"
                a.bone = "object_l"
            } else continue

            if (Config.isDebug && (debugLogging || actor.isDebug)) {
                log("===${actor.name}.attachItemToHand(slot=${a.slot} bone=${a.bone} angle=${a.angBias})")
            }
            // An attachment with no object still has its slot and bone names swapped above, but
            // nothing is moved on the skeleton.
            val `object` = a.obj ?: continue
            // The skeleton must come off the old slot before it is attached to the new one with
            // the same settings.
            spineObject.removeSkeletonFromSlot(originalSlot)
            spineObject.attachSkeletonToSlot(a.slot, a.bone, a.mass, a.scale, a.angBias, a.scaleX, a.scaleY, a.offsetX, a.offsetY, a.mixDuration, a.discardSlot, `object`)
        }
        if (swapAnimations) {
            // The order is reversed on purpose: index 0 takes track 2's clip and index 1 takes
            // track 1's. After mirroring, each clip goes to the opposite hand's track.
            val carryAnimNames = arrayOf(actor.trackNames[2], actor.trackNames[1])
            for (i in 0..1) {
                carryAnimNames[i] = Hashing.mirror(carryAnimNames[i])
            }

            // While set, getTransitionTime returns 0, so the stops and replays below cut over
            // instantly.
            transitioning = true

            for (idx in 0..1) {

                if (!human.sideFlags[idx]) {continue}
                // Stops the tracks of the sides that were active before the swap.
                trackManager.stop(idx + 1, 0f)
            }
            // Swaps the two side flags. also receives the old right flag and assigns the old left
            // flag into slot 1 before slot 0 takes the old right value.
            human.sideFlags[0] = human.sideFlags[1].also { human.sideFlags[1] = human.sideFlags[0] }
            for (idx in 0..1) {
                if (!human.sideFlags[idx]) continue
                val s = carryAnimNames[idx]
                // An empty mirrored name is logged and that hand stays silent.
                if (s == "") {
                    severe("carryAnimName is empty for ${human.name}")
                } else {
                    val isRotation = isHandRotationAnim(s)
                    // A rotation clip plays with the second flag off and the fourth on. Other
                    // clips play the other way round.
                    trackManager.playOnTrack(idx + 1, AnimParams(s, !isRotation, false, isRotation))
                }
            }

            transitioning = false
        }
    }

    /**
     * Flips the actor, playing a rotation animation first when one exists,
     * then runs [lambda].
     */
    override fun runOrCallback(forward2: Boolean, nextAnim: String, lambda: () -> Unit) {
        // Without the from_45 clips there is no rotation path at all. The flip is immediate and is
        // logged.
        if (actor.from45AnimationFound) {
            // Tries a rotation out of the current body clip in the requested sense, and requires
            // the skeleton to have it.
            val forwardRotation = findRotationAnim(actor.trackNames[0], forward2)
            if (forwardRotation != null && spineObject.state.hasAnimation(forwardRotation)) {
                playFlipThen(forwardRotation, nextAnim, forward2) {
                    lambda.invoke()
                }
            } else {
                // Falls back to the opposite sense and passes !forward2 on, so the follow-up in
                // playFlipThen matches the clip actually played.
                val backwardRotation = findRotationAnim(actor.trackNames[0], !forward2)
                if (backwardRotation != null && spineObject.state.hasAnimation(backwardRotation)) {
                    playFlipThen(backwardRotation, nextAnim, !forward2) {
                        lambda.invoke()
                    }
                } else {
                    // With no rotation in either sense the flip is immediate. It is logged unless
                    // the current clip ends in "90".
                    if (!actor.trackNames[0].endsWith("90")) {
                        severe("=== ${actor.name}: no way to flip from \"${actor.trackNames[0]}\" to \"$nextAnim\". Animation can look weird")
                    }
                    // Here direction flips and lambda runs synchronously, unlike the rotation
                    // paths, where both wait for clip completion.
                    direction = DirectionUtil.opposite(direction)
                    lambda.invoke()
                }
            }
        } else {
            severe("=== ${actor.name}: no way to flip from \"${actor.trackNames[0]}\" to \"$nextAnim\". Animation can look weird")
            direction = DirectionUtil.opposite(direction)
            lambda.invoke()
        }
    }

    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // A disabled human gets no transitions at all, not even the base ones.
        if (!human.isEnabled) return null

        // From a walk or run clip each diagonal or side target has a single entry transition.
        if (cur in walkRunAnimations) {
            return when (next) {
                "${actor.defaultAnimation}/45" -> arrayOf("${actor.defaultAnimation}/0_to_45")
                "${actor.defaultAnimation}/from_45" -> arrayOf("${actor.defaultAnimation}/0_to_from_45")
                "${actor.defaultAnimation}/90" -> arrayOf("${actor.defaultAnimation}/0_to_90")
                "${actor.defaultAnimation}/from_90" -> arrayOf("${actor.defaultAnimation}/0_to_from_90")
                else -> super.getTransitionAnimations(cur, next)
            }
        }

        // From 45, or from a 0-to-45 transition, going to from_45 or from_90 uses the 0-based
        // entry clip directly. There is no step back through 0 first.
        if (cur in HeadTrackingActor.walk0To45Names || cur == "${actor.defaultAnimation}/45")
            return when {
                next in walkRunAnimations -> arrayOf("${actor.defaultAnimation}/45_to_0")
                next == "${actor.defaultAnimation}/90" -> arrayOf(actor.defaultAnimation + "/45_to_90")
                next == "${actor.defaultAnimation}/from_45" -> arrayOf("${actor.defaultAnimation}/0_to_from_45")
                next == "${actor.defaultAnimation}/from_90" -> arrayOf("${actor.defaultAnimation}/0_to_from_90")
                else -> super.getTransitionAnimations(cur, next)
            }

        // Unlike the other branches, unmatched targets here give null without consulting the base.
        if (cur in HeadTrackingActor.walk0ToFrom45Names || cur == "${actor.defaultAnimation}/from_45") {
            return when {
                next in walkRunAnimations -> arrayOf(actor.defaultAnimation + "/from_45_to_0")
                next == "${actor.defaultAnimation}/from_90" -> arrayOf(actor.defaultAnimation + "/from_45_to_from_90")
                next == "${actor.defaultAnimation}/45" -> arrayOf(actor.defaultAnimation + "/0_to_45")
                next == "${actor.defaultAnimation}/90" -> arrayOf(actor.defaultAnimation + "/0_to_90")
                else -> null
            }
        }

        // Crossing to the opposite side goes through 0 in two clips. Example: walk/90 to
        // walk/from_90 plays 90_to_0 and then 0_to_from_90.
        if (cur in HeadTrackingActor.walk0To90Names || cur == "${actor.defaultAnimation}/90") {
            return when {
                next == "${actor.defaultAnimation}/from_90" -> arrayOf(actor.defaultAnimation + "/90_to_0", actor.defaultAnimation + "/0_to_from_90")
                next == "${actor.defaultAnimation}/from_45" -> arrayOf(actor.defaultAnimation + "/90_to_0", actor.defaultAnimation + "/0_to_from_45")
                next in walkRunAnimations -> arrayOf(actor.defaultAnimation + "/90_to_0")
                next == "${actor.defaultAnimation}/45" -> arrayOf(actor.defaultAnimation + "/90_to_45")
                else -> super.getTransitionAnimations(cur, next)
            }
        }

        // Covers the from_90 pose and any transition that ends there.
        if (cur in HeadTrackingActor.walk0ToFrom90Names || cur in HeadTrackingActor.walkFrom45ToFrom90Names
            || cur == "${actor.defaultAnimation}/0_to_from_90" || cur == "${actor.defaultAnimation}/from_90") {
            return when {
                next in walkRunAnimations -> arrayOf(actor.defaultAnimation + "/from_90_to_0")
                next == "${actor.defaultAnimation}/from_45" -> arrayOf(actor.defaultAnimation + "/from_90_to_from_45")
                next == "${actor.defaultAnimation}/90" -> arrayOf(actor.defaultAnimation + "/from_90_to_0", actor.defaultAnimation + "/0_to_90")
                else -> super.getTransitionAnimations(cur, next)
            }
        }

        // The flip clips return to 0 via the 45-to-0 transition of their side. Other targets are
        // left to the base.
        return when (cur) {
            "${actor.defaultAnimation}/90_to_flip_45" ->
                if ("${actor.defaultAnimation}/0" == next) arrayOf("${actor.defaultAnimation}/45_to_0")
                else super.getTransitionAnimations(cur, next)

            "${actor.defaultAnimation}/from_90_to_flip_from_45" ->
                if ("${actor.defaultAnimation}/0" == next) arrayOf(actor.defaultAnimation + "/from_45_to_0")
                else super.getTransitionAnimations(cur, next)

            else -> super.getTransitionAnimations(cur, next)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Hand swaps in onDirectionChanged set this, so every blend during them is instant.
        if (transitioning) return 0f

        // Turning a hand carry track on from nothing, or off to nothing, is immediate.
        if (!(cur.startsWith("tracks/hand/") || next.startsWith("tracks/hand/")) || cur.length != 0 && next.length != 0 || !(cur + next).contains("hand_carry")) {
            // Transitions of the rotation_walk clips blend over 0.1.
            if (cur.startsWith("rotation_walk/") && cur.contains("_to_") || next.startsWith("rotation_walk/") && next.contains("_to_"))
                return .1f

            if (cur == "rotation/0" && !next.startsWith("rotation/"))
                return .3f

            if (next.startsWith("home_in/"))
                return .3f


            // For a disabled human any directional clip on either side cuts over instantly.
            if (!human.isEnabled) {
                for (s in listOf("/0", "/45", "/90", "/from_45", "/from_90")) {
                    if (cur.endsWith(s) || next.endsWith(s)) return 0f
                }
            }

            // Switching a carry between hands is instant, so the two hands never blend into each
            // other.
            if (cur.contains("/hand_carry_right") && next.contains("/hand_carry_left")
                || cur.contains("/hand_carry_left") && next.contains("/hand_carry_right")
            ) return 0f

            // Any other change to a carry or lowered hand clip blends over 0.3.
            if (next.contains("/hand_carry") || next.contains("/hand_lowered"))
                return .3f

            return when {
                // Home-out clips cut in instantly, and head clips use the human's head blend time.
                next.contains("home_out/") || next == "home_out" -> 0f

                next.endsWith("/head") || next.endsWith("/head_left") || next.endsWith("/head_right") -> human.headBlendTime

                // Every forward head clip uses the head blend time, except index 3, which is
                // instant.
                next in HandTracks.forwardHeads ->
                    if (next == HandTracks.forwardHeads[3]) 0f
                    else human.headBlendTime

                // Any change to or from a walk clip is instant. Everything left falls to the base.
                cur in HeadTrackingActor.allWalkNames || next in HeadTrackingActor.allWalkNames -> 0f
                else -> super.getTransitionTime(cur, next)
            }
        }
        return 0f
    }

    override fun getAnimationAngle(anim: String, spineTime: Float, animationTime: Float): Int {
        // Also try the "_left" and "_right" variants of the animation name.
        var angle = rotationAngle(anim, "", spineTime, animationTime)
        if (angle == 0) {
            angle = rotationAngle(anim, "_left", spineTime, animationTime)
        }
        return if (angle == 0) rotationAngle(anim, "_right", spineTime, animationTime) else angle
    }

    /** Whether [baseAnim] is neither a rotation nor a transition animation. */
    open fun allowsFlip(baseAnim: String): Boolean {
        // onUpdate uses this to allow head work only outside rotations and transitions.
        return !baseAnim.startsWith("rotation/") && !isTransitionAnim(baseAnim)
    }

    /** Hides the actor and queues the spawn and home-out commands. */
    protected fun addHomeOutSpawn(mode: Int = 2) {
        // The queue runs in order: hide, wait for the door, spawn, then come out with the given
        // mode. HomeOutAction makes the actor visible again.
        enqueueCallback { actor.isVisible = false }
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(SpawnAction())
        enqueueCommand(HomeOutAction(mode))
    }

    fun homeInAction(): HomeInAction {
        // Throws IllegalStateException if the actor returns no home-in action.
        return checkNotNull(human.createHomeInAction())
    }

    inner class ZTransitionAction(private val animNamePrefix: String, private val boneName: String, private val flip: Boolean = false) : ZTransition(animNamePrefix, boneName, flip) {

        override fun describe(): String {
            return "ZTransitionLeftRight($animNamePrefix, bone=$boneName, flip=$flip)"
        }

        override fun start() {
            // Phase 1 selects the _left clip variant and any other phase selects _right.
            val currentPhase = owner.actor.phase
            if (owner.debugLogging || owner.actor.isDebug) {
                log("=== ${owner.actor.name} current walk state: ${DirectionUtil.nameOf(currentPhase)}")
            }
            // animName must be set before the base start, which presumably plays it.
            animName = animNamePrefix + if (currentPhase == 1) "_left" else "_right"

            super.start()
        }
    }

    /** Spawns the actor and completes at once. */
    inner class SpawnAction : ActorCommand() {
        private val actionName = "spawn"

        override fun describe(): String = actionName

        override fun start() {
            // Movement stops and the command completes in the same call, so the queue moves
            // straight on.
            stopMovement()

            complete()
        }
    }

    /** Brings the actor out of its home, using the animations for [mode]. */
    inner class HomeOutAction(private val mode: Int = 0) : ActorCommand() {

        private val actionName = "homeOut"

        override fun describe(): String = actionName

        override fun start() {
            // Throws IllegalArgumentException if the actor has not been started.
            if (!owner.actor.started) {
                throw IllegalArgumentException("Actor ${owner.actor.name} is not spawned")
            }

            // Faces direction 2 and stands at node 2's x position before the clip starts.
            direction = 2
            actor.worldX = nodes.getNode(2).position.x
            // Home-out starts at the house depth, sorted just behind the house front (in the
            // doorway) until pseudoZTime.
            actor.worldZ = VillageLandscape.HOUSE_EDGE_Z
            actor.pseudoZ = VillageLandscape.HOUSE_Z + 1f

            actor.isVisible = true

            // The pair's first clip plays on the actor's body track and the second on the door,
            // both at the script's speed.
            val anims = getAnimPair(mode)
            trackManager.playOnTrack(0, AnimParams(anims.first, false, false))
            gameContext.doorController.playAnimation(anims.second, speedScale)
            gameContext.doorController.play("idle", speedScale, true)
        }

        override fun update(dt: Float) {
            val entry = actor.trackEntries[0]
            // If the body track is empty there is nothing to follow, so the command ends at once.
            if (entry === null) {
                complete()
                return
            }
            // Past pseudoZTime the doorway pseudo-Z is dropped, so the actor sorts by its real
            // depth again.
            if (entry.trackTime > pseudoZTime) actor.pseudoZ = Float.NaN

            // Ends endOffset before the clip does. Example: duration 2 and endOffset 0.1 complete
            // once trackTime passes 1.9.
            if (entry.isComplete || entry.trackTime > entry.trackDuration - endOffset) {
                actor.worldZ = VillageLandscape.HOUSE_EDGE_Z
                // Mode 1 ends facing direction 1; other modes keep direction 2, set in start.
                if (mode == 1) {
                    // Mode 1 ends facing direction 1, and other modes keep direction 2 from start.
                    direction = 1
                }
                complete()
            }
        }

        override fun complete() {
            // Clears the doorway pseudo-Z on every completion path, including an empty track or an
            // early end.
            actor.pseudoZ = Float.NaN
            super.complete()
        }
    }

    /**
     * Walks the actor into its home. If the actor is not facing direction 1
     * it is turned first; subclasses start the entrance in [onArrive].
     */
    abstract class HomeInAction : ActorCommand() {

        private val actionName = "homeIn"

        /** Animation pair of the entrance; its first is the body animation. */
        var animPair: Pair<String, String>? = null

        var isActive = true

        /** Track time after which the actor is drawn in the doorway, behind the house front. */
        var threshold = 1f

        override fun describe(): String = actionName

        override fun start() {
            // An actor not facing direction 1 is first turned with a forward flip, and onArrive
            // waits for that flip to finish.
            if (owner.direction != 1) {
                owner.switchToWalk()
                owner.runOrCallback(true, "walk/0") { onArrive() }
            } else {
                onArrive()
            }
        }

        abstract fun onArrive()

        override fun update(dt: Float) {
            // If the body track is empty there is nothing to follow, so the command completes.
            val entry = owner.actor.trackEntries[0]
            if (entry === null) {
                complete()
                return
            }
            val animationName = entry.animationName
            // Only home-in clips or the pair's body clip count toward the threshold. Any other
            // clip, such as the preceding turn, counts as 0.
            val baseTime: Float = if ((animationName in HandTracks.homeInAnims) || (animationName in BodyTracks.homeInAnims))
                entry.trackTime
            else if (animationName == animPair?.first) entry.trackTime else 0f

            // Once past threshold, the actor is drawn in the doorway behind the house front.
            if (baseTime > threshold) getHuman().setPseudoZ(VillageLandscape.HOUSE_Z + 1f)
            if (entry.isComplete) {
                complete()
            }
        }

        override fun complete() {
            // Completion clears the pseudo-Z, hides the human, marks it settled and posts a
            // "disappear" event to the script queue before the base completion.
            getHuman().setPseudoZ(Float.NaN)
            getHuman().isVisible = false
            getHuman().settled = true

            owner.scriptQueue.post(EventQueue.Event("disappear", owner))
            super.complete()
        }

        fun getHuman(): HeadTrackingActor {
            // Assumes the owner is a ScriptHuman and throws ClassCastException otherwise.
            return (owner as ScriptHuman).human
        }
    }

    /** Turns the actor to [targetDirection] with a flip, or completes at once if it already faces it. */
    inner class TurnAction(private val targetDirection: Int) : ActorCommand() {

        private val actionName: String

        init {
            // The name is built before the check below, so nameOf also sees an invalid direction.
            actionName = "turn(" + DirectionUtil.nameOf(targetDirection) + ")"
            // Only directions 1 and 2 are accepted. Anything else throws IllegalArgumentException.
            require(listOf(1, 2).contains(targetDirection))
        }

        override fun describe(): String = actionName

        override fun start() {
            // Makes the actor visible even when no turn is needed.
            actor.isVisible = true
            if (targetDirection == direction) {
                complete()
                return
            }
            switchToWalk()
            // Flips forward from the walk pose. Completion waits until the flip finishes.
            runOrCallback(true, "walk/0") { turnAfterFlip(this@ScriptHuman, this@TurnAction) }
        }

        private fun turnAfterFlip(m: ScriptHuman, d: TurnAction) {
            // Completion is posted to the thread controller, so it runs later and not inside the
            // animation callback.
            m.landscapeView.threadController.post { completeTurn(d) }
        }

        private fun completeTurn(d: TurnAction) {
            d.complete()
        }

    }
}
