/*
 * Drives a Spine-skeleton dog actor: it sets up its skeleton and motion ranges, shapes walk and
 * run speed and distance curves, and layers head and tail animations over the base animation.
 * Animation event 0 reads the base track's name and then plays, stops or retimes the tail on track
 * 1 and the head on track 2 through the ActorScript's track manager. The head-track helpers pick a
 * clip from the stick, happy or default pools and play it only when the pursuit time covers the
 * clip. The stick and profileVisible setters push slot colour transforms straight to the skeleton,
 * and the companion holds the script starters and the name pools.
 */
package app.dog

import app.character.ActivityResult
import app.character.ActorScript
import app.action.ActorCommand
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import yo.lib.mp.gl.landscape.core.LandscapeView
import platform.Platform
import poses.Animal
import poses.AnimalBehavior
import poses.Pose
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import math.Constants
import geom.Vector2
import scripting.Script
import app.color.ColorTransform
import kotlin.math.pow
import kotlin.random.Random

/**
 * Tracks used here: trackEntries[0] and trackNames[0] are the base animation, index 1 carries the
 * tail clips and index 2 the head clips.
 */
class DogActor(view: LandscapeView, body: DisplayObject) : Animal(view, body) {
    private val landscapeView = view
    private val random by lazy { Random(Platform.now()) }
    var timeMs = 0L
    var happy = false
    /**
     * Values above 0.5 count as holding the stick and select "idle/tracks/head_stick" in every
     * head pick.
     */
    var stick = 0f
        set(value) {
            // Equal values return early, so repeated assignments never reach the skeleton.
            if (field == value) return
            field = value
            // The stick value itself becomes the fourth of the eight floats in the transform, so
            // the slot follows it continuously instead of switching on or off.
            spineObject.setSlotColorTransform("Stick-stick", floatArrayOf(1f, 1f, 1f, field, 0f, 0f, 0f, 0f))
        }
    var canSwitch: Boolean = true
    private var active2: Boolean = true

    var profileVisible = true
        set(value) {
            if (field == value) return
            field = value
            // Only fully on (1) or fully off (0) is used, as ColorTransform.fromAlpha(1f or 0f).
            val t = ColorTransform.fromAlpha(if (value) 1f else 0f)
            spineObject.setSlotColorTransform("Dog_profile-sausage_1", t)
        }

    private val spineScript: ActorScript?
        get() = script as? ActorScript

    init {
        animationOverride = "walk/default"
        setName("dog")
        skeletonName = "dog"
        atlasName = "dog"
        atlasPages = arrayOf("dog.skel")
        setDirection(2)
        // walkRange and runRange serve both as speed levels in computeSpeed and as range factors
        // in animationDistance.
        scale = 0.09374999f
        walkRange = 130f
        runRange = 420f
        // The bounds 2000 to 5000 are the range handed to the delay logic that resetDelayTimer
        // restarts.
        delayRange = LongRange(2000L, 5000L)
    }

    /**
     * Builds its own body as a SpineObject from the view's renderer and the landscape's spine
     * manager.
     */
    constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.landscape.spineManager))

    override fun acceptsRequest(request: String): Boolean {
        // Only ActivityResult.ACCEPT counts; any other result, or a missing ActorScript, refuses
        // the request.
        when (spineScript?.handleActivity(request)) {
            ActivityResult.ACCEPT -> return true
            else -> return false
        }
    }

    override fun onTick(dt: Float) {
        // Every tick calls startWalkScript, and each time runWalkScript is reached it builds a
        // fresh DogRoadWalkAction.
        startWalkScript()
    }

    override fun animationDistance(animName: String): Float {
        animName.let{
            return when (it) {
                "walk/end" -> {
                    // The terms mirror computeSpeed's "walk/end" curve: full walkRange until
                    // 0.96428573 of the clip, then one more segment down to zero at the end.
                    val walkEndDistance = walkRange * 0.96428573f + Constants.distance(Vector2(0.96428573f, walkRange), Vector2(1f, 0f))
                    // Skeletons without a plain "walk/end" fall back to the left or right variant
                    var endName = it
                    if (!spineObject.state.hasAnimation(endName)) {
                        endName = "walk/end_left"
                    }
                    // If neither "walk/end" nor "walk/end_left" exists, "walk/end_right" is
                    // measured, and the step is scaled by walkScale before the division by 1.4
                    // below.
                    val stepLength = computeStepLength(if (!spineObject.state.hasAnimation(endName)) "walk/end_right" else endName, walkRange * walkScale, walkEndDistance / walkRange)
                    stepLength / 1.4f
                }
                "run/end" -> {
                    // Breakpoints 0.30555555 and 0.8333333 are the same ones computeSpeed uses for
                    // "run/end": easing from runRange to walkRange, holding walkRange, then
                    // falling to zero.
                    val runEndDistance = Constants.distance(Vector2(0f, runRange), Vector2(0.30555555f, walkRange)) + walkRange * 0.5277778f + Constants.distance(Vector2(0.8333333f, walkRange), Vector2(1f, 0f))
                    computeStepLength(animName, runRange, runEndDistance / runRange)
                }
                else -> super.animationDistance(animName)
            }
        }
    }

    override fun onAnimationEvent(i: Int, data: AnimParams, entry: SpineTrackEntry?) {
        // Only event 0 is handled, and only while an ActorScript is attached.
        val s = spineScript ?: return
        when (i) {
            0 -> {
                // Runs when the event does not come from the current base entry, or when the head
                // track is idle; an empty data.name skips the whole update.
                if (entry != trackEntries[0] || !s.trackManager.isTrackActive(2)) {
                    if (!data.name.isEmpty()) {
                        // Listeners are removed from the old head and tail entries first, so a
                        // listener attached by playWalkHeadTrack cannot start another pick while
                        // this one replaces them.
                        val headEntry = trackEntries[2]
                        if (headEntry != null) headEntry.removeListener()
                        val tailEntry = trackEntries[1]
                        if (tailEntry != null) tailEntry.removeListener()
                        // The second value is the tail's timeScale: 1 for the two plain tails, and
                        // a random 0.4 to 0.6 for "tail_happy" when it is drawn while not happy.
                        val tailPick = if (happy) {
                            Pair("idle/tracks/tail_happy", 1f)
                        } else {
                            listOf(
                                Pair("idle/tracks/tail_1", 1f),
                                Pair("idle/tracks/tail_2", 1f),
                                Pair("idle/tracks/tail_happy", Random.nextFloat() * 0.2f + 0.4f)
                            ).random(Random)
                        }
                        // The Boolean is passed as the second AnimParams argument; only the stick
                        // clip sets it to true.
                        val headPick = when {
                            stick > 0.5f -> Pair("idle/tracks/head_stick", true)
                            happy -> {
                                listOf(
                                    "idle/tracks/head_2" to false,
                                    "idle/tracks/head_barks" to false,
                                    "idle/tracks/head_breath" to false
                                ).random(Random)
                            }
                            else -> {
                                listOf(
                                    "${s.actor.defaultAnimation}/tracks/default_head" to false,
                                    "idle/tracks/head_barks" to false
                                ).random(Random)
                            }
                        }
                        val baseAnim = trackNames[0]
                        when {
                            // Walking base animations hand the head to playWalkHeadTrack and
                            // running ones to playRunHeadTrack, and both also stop the tail.
                            baseAnim == "run/run_walk" || baseAnim == "walk/default" || baseAnim == "walk/stay" -> {
                                playWalkHeadTrack(data.speed)
                            }
                            baseAnim == "run/walk_run" || baseAnim == "run/default" -> {
                                playRunHeadTrack(data.speed)
                            }
                            // For start and end transitions, a head clip is added only while the
                            // stick is held; otherwise both tracks are left unchanged.
                            baseAnim == "walk/start" || baseAnim == "walk/end" || baseAnim == "run/start" || baseAnim == "run/end" || baseAnim == "run/walk_run" || baseAnim == "run/run_walk" -> {
                                if (stick > 0.5f) {
                                    s.trackManager.playOnTrack(2, AnimParams(
                                        headPick.first,
                                        headPick.second,
                                        false,
                                        data.reversed,
                                        0f,
                                        data.speed
                                    ))
                                }
                            }
                            // Idle clips other than the "idle/new" family get a tail and no head
                            // clip; an infinite or NaN speed becomes a 0.3 fade when track 2 is
                            // stopped.
                            baseAnim.startsWith("idle/") && !baseAnim.startsWith("idle/new") -> {
                                s.trackManager.playOnTrack(1, AnimParams(tailPick.first, true, false, data.reversed, 0f, data.speed))
                                s.trackManager.stop(2, if (data.speed.isInfinite() || data.speed.isNaN()) 0.3f else data.speed)
                                val tailEntry = trackEntries[1]
                                if (tailEntry != null) {
                                    // The timeScale is set after playOnTrack because it goes on
                                    // the entry that call has just stored in trackEntries[1].
                                    tailEntry.timeScale = tailPick.second
                                }
                            }
                            baseAnim == "jump/default" -> {
                                s.trackManager.stop(1, if (data.speed.isInfinite() || data.speed.isNaN()) 0.2f else data.speed)
                                // Jumps drop the tail (0.2 when speed is not finite) and always
                                // play the stick head clip, whatever the value of stick.
                                s.trackManager.playOnTrack(2, AnimParams("jump/default_head_stick", false, false))
                            }
                            baseAnim.startsWith("walk/turn") -> {
                                // Turns clear both overlay tracks, with a 0.35 fade when speed is
                                // infinite or NaN.
                                s.trackManager.stop(1, if (data.speed.isInfinite() || data.speed.isNaN()) 0.35f else data.speed)
                                s.trackManager.stop(2, if (data.speed.isInfinite() || data.speed.isNaN()) 0.35f else data.speed)
                            }
                            baseAnim == "run/turn" -> {
                                s.trackManager.stop(1, if (data.speed.isInfinite() || data.speed.isNaN()) 0.35f else data.speed)
                                s.trackManager.stop(2, if (data.speed.isInfinite() || data.speed.isNaN()) 0.35f else data.speed)
                            }
                            else -> s.trackManager.stop(2, if (data.speed.isInfinite() || data.speed.isNaN()) 0.35f else data.speed)
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks a head clip for running and plays it only when enough pursuit time remains, otherwise
     * stops the head; the tail is always stopped.
     */
    private fun playRunHeadTrack(speed: Float) {
        val s = spineScript ?: return

        val p = when {
            stick > 0.5f -> {
                Pair("idle/tracks/head_stick", true)
            }
            happy -> idleHeadTrackNames.random(Random) to false
            else -> {
                listOf(
                    "${s.actor.defaultAnimation}/tracks/default_head" to false,
                    "idle/tracks/head_barks" to false
                ).random(Random)
            }
        }
        val pursuitFactor = s.pursuitFactor

        // Example: a 2 s clip with speedScale 1 and a speed factor of 2 lasts 1 s, so
        // pursuitFactor must exceed 1 and canSwitch must be true.
        val speedFactor = s.speedScale * s.getSpeedFactor(2, p.first)
        if (pursuitFactor > spineObject.state.getAnimationDuration(p.first) / speedFactor && canSwitch) {
            s.trackManager.playOnTrack(2, AnimParams(p.first, p.second, false, false, 0f, speed))
        } else {
            s.trackManager.stop(2, if (speed.isInfinite() || speed.isNaN()) 0.1f else speed)
        }
        s.trackManager.stop(1, 0.1f)
    }

    /**
     * Like playRunHeadTrack but with the walk pool, >= instead of >, and no stop of the head track
     * when the clip does not fit; the default NaN speed is what the listener re-pick passes.
     */
    private fun playWalkHeadTrack(speed: Float = Float.NaN) {
        val s = spineScript ?: return
        val headPick = when {
            stick > 0.5f -> {
                Pair("idle/tracks/head_stick", true)
            }
            happy -> {
                idleHeadTrackNames.random(Random) to false
            }
            else -> {
                walkTrackNames.random(Random) to false
            }
        }
        val pursuitFactor = s.pursuitFactor

        val speedFactor = s.speedScale * s.getSpeedFactor(2, headPick.first)
        if (pursuitFactor >= spineObject.state.getAnimationDuration(headPick.first) / speedFactor && canSwitch) {
            val entry = s.trackManager.playOnTrack(2, AnimParams(headPick.first, headPick.second, false, false, 0f, speed))
            // Event type 3 ends the head track, so another one is picked
            entry?.setListener { _, type, _, _ ->
                if (type == 3) {
                    playWalkHeadTrack()
                }
            }
        }
        s.trackManager.stop(1, 0.1f)
    }

    override fun computeSpeed(name: String, t: Float): Float {
        // Clamped to 0..1 for every named curve except "entrance_script/turn_walking_start", which
        // reads the raw t.
        val x = t.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> 0f + (walkRange - 0f) * x.pow(0.25f)
            "walk/stay" -> 0f
            "walk/end" -> if (x < 0.96428573f) walkRange else (0f - walkRange) * Constants.progress(x, 0.96428573f, 1f) + walkRange
            "run/end" -> if (x < 0.8333333f) {
                (walkRange - runRange) * Constants.progress(x, 0f, 0.30555555f) + runRange
            } else {
                (0f - walkRange) * Constants.progress(x, 0.8333333f, 1f) + walkRange
            }
            "jump/default" -> {
                // Throws IllegalStateException when no base entry exists; otherwise, for example,
                // x = 0.2 with timeScale 1 gives runRange, 420.
                val timeScale = checkNotNull(trackEntries[0]).timeScale
                (if (x < 0.36363637f) runRange else walkRange) * timeScale
            }
            "entrance_script/walking" -> 40f
            "entrance_script/run" -> 40f
            "entrance_script/turn_walking_start" -> 40f * (1f - t)
            "entrance_script/end_run" -> 40f
            "entrance_script/start_run" -> 40f
            else -> return super.computeSpeed(name, t)
        }
    }

    override fun doScriptFinish(s: Script) {
        // A script already marked finished leaves the delay timer alone; otherwise the delay
        // starts again.
        if (s.finished) return
        resetDelayTimer()
    }

    override fun createPoseAction(pose: Pose): ActorCommand {
        // Pose changes go through DogChangePoseAction, not the base Animal's action.
        return DogChangePoseAction(pose)
    }

    fun start() {
        // Starting only resets the delay timer; no script is run from here.
        resetDelayTimer()
    }

    override fun createBehavior(): AnimalBehavior {
        return PeeingDogScript(this)
    }

    fun startWalkScript() {
        whenLoaded {
            runWalkScript(this, it)
        }
    }

    fun startEntranceScript() {
        whenLoaded {
            runEntranceScript(this, it)
        }
    }

    private var tapListener: ((rs.lib.mp.pixi.RsMotionEvent) -> Unit)? = null

    /** [l] handles the taps on the dog, in place of the one set before (grandpa's stick game). */
    fun setTapListener(l: (rs.lib.mp.pixi.RsMotionEvent) -> Unit) {
        // The previous listener is taken out of onTap first, so no more than one listener added
        // here is active at a time.
        tapListener?.let { onTap.remove(it) }
        tapListener = l
        onTap.add(l)
    }

    companion object {
        /**
         * refreshStance is called before runScript so the walk action begins from the dog's
         * current stance.
         */
        private fun runWalkScript(d: DogActor, a: IxriTix) {
            val walk = DogRoadWalkAction(d)
            walk.refreshStance()
            d.runScript(walk)
        }

        private fun runEntranceScript(d: DogActor, a: IxriTix) {
            // The IxriTix argument is not used; the entrance is just a DogIdleAction.
            d.runScript(DogIdleAction(d))
        }

        /**
         * Head clips for walking when neither the stick nor the happy flag applies, drawn
         * uniformly by playWalkHeadTrack.
         */
        private val walkTrackNames = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )

        /**
         * Happy head clips for playWalkHeadTrack and playRunHeadTrack; onAnimationEvent lists the
         * same three names inline.
         */
        private val idleHeadTrackNames = arrayOf(
            "idle/tracks/head_2",
            "idle/tracks/head_barks",
            "idle/tracks/head_breath"
        )
    }
}
