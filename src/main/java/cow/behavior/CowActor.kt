/*
 * Configures a cow animal actor and drives its secondary animations on top of the base track.
 * Scripts are started through whenLoaded and runScript: either a wander script with one of three
 * start types or an idle script. Two overlay timers, one for track 1 (tail or stay animations) and
 * one for track 2 (grass pinching), are started, stopped or fired by updateAnimationState. The
 * wander script calls it on ticks and step updates, and onAnimationEvent calls it when the base
 * track changes. Speed and distance overrides give the pasture step and walk-end animations their
 * own motion, and a finished, non-cancelled script resets the delay timer.
 */
package cow.behavior

import app.character.ActorScript
import app.ixritix.AnimParams
import geom.Easing
import geom.Vector2
import kotlin.math.pow
import kotlin.random.Random
import yo.lib.mp.gl.landscape.core.LandscapeView
import platform.Platform
import poses.Animal
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script

class CowActor(private val view: LandscapeView) : Animal(view) {
    /**
     * Pairs a pause length in seconds (value) with the start time in milliseconds (time); a time
     * of 0 marks the timer as stopped.
     */
    class Cooldown(
        var value: Float,
        var time: Long
    )

    companion object {
        private val ANIMATION_NAMES = arrayOf(
            "pasture/default_1_step",
            "pasture/default_2_step",
            "pasture/default_head_pinching_grass",

            "idle/head_moo",
            "idle/head_up",
            "idle/tail_1",
            "idle/tail_2",
            "idle/tail_3",
            "idle/tail_4"
        )
    }

    /**
     * Seeded with Platform.now() the first time random is read.
     */
    private val lazyRandom = lazy { createRandom() }
    private val runningScript: ActorScript?
        get() = this.script as? ActorScript
    private val random: Random
        get() = lazyRandom.value

    /**
     * Index 0 times overlay track 1 and index 1 times overlay track 2; both start stopped.
     */
    private val overlayTimers = arrayOf(Cooldown(0f, 0), Cooldown(0f, 0))

    init {
        name = "cow"
        skeletonName = "cow"
        atlasName = "cow"
        atlasPages = arrayOf("cow.skel")
        animationOverride = "walk/default"
        direction = 2
        scale = 0.124999985f
        runRange = 65f
        turnSpeed = 1.333f
        delayRange = 25000L..35000L
    }

    private fun createRandom() = Random(Platform.now())

    /**
     * index is the track number (1 or 2), not the array index. Backdating the start by one second
     * with a zero pause makes that overlay due at the next state-2 update, unless the track's
     * current animation lasts at least one second.
     */
    fun resetOverlayTimer(index: Int) {
        overlayTimers[index - 1].time = Platform.now() - 1000
        overlayTimers[index - 1].value = 0f
    }

    fun scheduleRandomWander() {
        // nextInt(3) yields start type 0, 1 or 2, each handled by CowWanderScript.doStart.
        scheduleWander(random.nextInt(3))
    }

    fun scheduleWander(startType: Int) {
        whenLoaded {
            runScript(CowWanderScript(this, startType))
        }
    }

    fun scheduleIdle() {
        whenLoaded {
            runScript(CowIdleScript(this))
        }
    }

    // 0 starts the overlay timers, 1 stops the overlay tracks, 2 plays an overlay once its pause is over
    fun updateAnimationState(state: Int) {
        // Does nothing unless the running script is an ActorScript, since its track manager plays
        // and stops the overlays.
        val actorScript = runningScript ?: return

        when (state) {
            0 -> {
                // A running timer is left alone, so repeated state-0 calls keep the first start
                // time. The track-1 pause is 8 plus the whole part of 4 × p, so 8 to 11 seconds; p
                // = 0.6 gives 8 + 2 = 10.
                if (overlayTimers[0].time == 0L) {
                    overlayTimers[0].time = Platform.now()

                    val pauseRange = CowWanderScript.PAUSE_RANGE
                    val p = random.nextFloat()
                    overlayTimers[0].value = pauseRange.start + ((pauseRange.endInclusive - pauseRange.start) * p).toInt()
                }

                if (overlayTimers[1].time == 0L) {
                    overlayTimers[1].time = Platform.now()

                    // Track 2 waits 1 to 3 seconds before its first grass pinch.
                    val p = Random.nextFloat() * 2 + 1f
                    overlayTimers[1].value = p
                }
            }

            1 -> {
                // Stops tracks 1 and 2 with a 0.2 mix and marks both timers stopped, so the next
                // state 0 draws fresh pauses.
                overlayTimers.indices.forEach { i ->
                    actorScript.trackManager.stop(i + 1, 0.2f)

                    overlayTimers[i].time = 0
                }
            }

            2 -> {
                val t = Platform.now()

                overlayTimers.indices.forEach { i ->
                    val idx = i + 1

                    val timer = overlayTimers[i]
                    if (timer.time == 0L) return@forEach

                    // The length of the animation now on the overlay track is taken off the
                    // elapsed time, so the pause counts from about when that animation ends. For
                    // example, started 12 s ago with a 3 s animation, elapsed is 9, and a 10 s
                    // pause is not over yet.
                    val te = trackEntries[idx]
                    val animationTime = te?.let {
                        te.animationEnd - te.animationStart
                    } ?: 0f

                    val elapsed = 0.001f * (t - timer.time) - animationTime
                    if (elapsed <= timer.value) return@forEach

                    when (idx) {
                        1 -> {
                            val anim = listOf("idle/tail_1", "idle/tail_2", "idle/tail_3", "idle/tail_4", "walk/stay").random(Random)
                            actorScript.trackManager.playOnTrack(idx, AnimParams(anim, false, false))

                            val pauseRange = CowWanderScript.PAUSE_RANGE
                            val p = random.nextFloat()

                            timer.value = pauseRange.start + ((pauseRange.endInclusive - pauseRange.start) * p).toInt()
                        }

                        2 -> {
                            val trackName = trackNames[0]
                            // Grass pinching only plays over the step or stay animations; the 2 to
                            // 4 s pause is redrawn even when the pinch is skipped.
                            if (trackName == "pasture/default_1_step" || trackName == "pasture/default_2_step" || trackName == "walk/stay") {
                                actorScript.trackManager.playOnTrack(idx, AnimParams(ANIMATION_NAMES[2], true, false))
                            }

                            val p = Random.nextFloat() * 2 + 2f
                            timer.value = p
                        }

                        else -> return@forEach
                    }

                    // Restarts the timer from now after each firing; the else branch returns
                    // before this.
                    timer.time = Platform.now()
                }
            }
        }
    }

    override fun computeSpeed(name: String, f: Float): Float {
        // Head animations don't move the cow.
        if (name.startsWith("walk/default_head")) return 0f

        val k = f.coerceIn(0f, 1f)
        var speed = 0f
        if (name in setOf("pasture/default_1_step", "pasture/default_2_step")) {
            // Steps move at half walkRange for the first 80% of the animation, then stand still;
            // with walkRange 40, k = 0.5 gives 20 and k = 0.9 gives 0.
            speed = if (k < 0.8f) {
                0.5f * walkRange
            } else {
                0f
            }
        } else if (name == "walk/end") {
            val x = walkRange
            // The speed eases out quadratically from walkRange to 0. For example, at k = 0.5 it is
            // 0.75 * walkRange.
            speed = x + (0f - x) * k.pow(2f)
        } else {
            speed = super.computeSpeed(name, f)
        }

        return speed
    }

    override fun onTick(f: Float) {
        // Each tick asks for a new wander script with a random start type.
        scheduleRandomWander()
    }

    override fun onAnimationEvent(i: Int, data: AnimParams, entry: SpineTrackEntry?) {
        // Only reacts to track 0 when the entry passed (the previous one) is not the current track
        // 0 entry, that is when the animation changed.
        if (i == 0 && entry != trackEntries[0]) {
            // Walking, standing and step animations start the overlay timers; any other base
            // animation stops the overlays.
            if (trackNames[0] in setOf("walk/default", "walk/stay", "pasture/default_1_step", "pasture/default_2_step")) {
                updateAnimationState(0)
            } else {
                updateAnimationState(1)
            }
        }
    }

    override fun animationDistance(animName: String): Float {
        val f: Float
        if (animName == "walk/end") {
            val p1 = Vector2(0f, walkRange)
            val p2 = Vector2(1f, 0f)
            // The distance covered while decelerating from walkRange to 0 over one unit. Dividing
            // by walkRange turns it into time for the step-length lookup.
            val d = Easing.integrate(p1, p2)
            var anim = animName
            // Falls back to walk/end_left, then walk/end_right, when the skeleton lacks the
            // earlier name; the last name is used even if it is missing too.
            if (!spineObject.state.hasAnimation(anim)) {
                anim = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(anim)) {
                anim = "walk/end_right"
            }

            f = computeStepLength(anim, walkRange * walkScale, d / walkRange) / 1.4f
        } else {
            f = super.animationDistance(animName)
        }

        return f
    }

    override fun doScriptFinish(script: Script) {
        // Only a script that ran to its end restarts the delay countdown.
        if (!script.isCancelled) {
            resetDelayTimer()
        }
    }

    fun start() {
        // Starts the delay countdown the same way a finished script does.
        resetDelayTimer()
    }
}
