/*
 * Drives a horse actor's skeleton animation, picks which script it runs, and layers secondary tail
 * and head tracks over its main track. Scripts come from createScriptFor, which may map ids 2–5
 * down to 0 or 1 while the grandpa schedule has not started; they are launched through
 * runScriptWhenLoaded. updateTracks shares the two cooldown timers with resetCooldown. Mode 0 arms
 * the timers, mode 1 stops the secondary tracks and disarms the timers, and mode 2 plays a track
 * once enough time has passed. Overrides of computeSpeed and animationDistance give the walk and
 * run start/end animations their speed curves.
 */
package app.horse

import app.character.ActorScript
import app.ixritix.AnimParams
import geom.CurveMath
import geom.Vector2
import kotlin.math.pow
import kotlin.random.Random
import yo.lib.mp.gl.landscape.core.LandscapeView
import common.Config
import platform.Platform
import poses.Animal
import rs.core.log
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import util.WeightedRandom

class Horse(view: LandscapeView) : Animal(view) {
    private var skinIndex = 0
    private val landscapeView = view
    private val random by lazy { createRandom() }

    private val frameRanges = mapOf(
        "walk/default" to Pair(19, 36)
    )

    /**
     * Returned as sortIndex.
     */
    private val animationCount = 9

    /**
     * Index i serves secondary track i + 1, so the tail is on track 1 and the head is on track 2.
     * A lastTime of 0 means the timer is disarmed, and delay is in seconds.
     */
    private val cooldowns = arrayOf(Cooldown(0f, 0), Cooldown(0f, 0))

    init {
        setName("horse")

        skeletonName = "horse"
        atlasName = "horse"
        atlasPages = arrayOf("horse.skel")

        animationOverride = "walk/default"
        direction = 2

        setScale(0.124999985f)

        walkRange = 170f
        runRange = 340f
        delayRange = 60000L..240000L
    }

    override val sortIndex: Int
        get() = animationCount

    /**
     * With the walk default, phase 2 ends on "walk/end" and any other phase ends on
     * "walk/end_left"; every other default uses the base choice.
     */
    override val endAnimation: String
        get() = if (defaultAnimation == "walk") {
            if (phase == 2) {
                defaultAnimation + "/end"
            } else defaultAnimation + "/end_left"
        } else super.endAnimation

    /**
     * Mixing in the hash code gives two horses created at the same Platform.now() value different
     * seeds.
     */
    private fun createRandom() = Random(Platform.now() + this.hashCode())

    @Suppress("UNUSED_PARAMETER")
    private fun cycleSkin(e: RsMotionEvent) {
        // Each tap in debug builds advances skinIndex, so the skins cycle white, grey, brown,
        // black, then white again.
        if (!Config.isDebug) return
        val skeleton = spineObject.skeleton
        val skinName =
            when (skinIndex++ % 4) {
                0 -> "white"
                1 -> "grey"
                2 -> "brown"
                3 -> "black"
                else -> throw IllegalStateException("Unexpected")
            }
        log("skinName=" + skinName)
        skeleton.setSkin(skinName)
        skeleton.setToSetupPose()
    }

    fun startIdle(force: Boolean = false) {
        // Picks one of script ids 0, 1 and 6 with equal chance; force is passed on as
        // createScriptFor's honkingOff argument.
        runScriptWhenLoaded(createScriptFor(mutableListOf(0, 1, 6).random(Random.Default), force))
    }

    private fun tryIdle() {
        // Runs on every tick. With preferIdle set it picks a random idle; otherwise it always
        // requests script 6.
        if (isDisposed || Config.disableIdle) return
        if (Config.preferIdle) {
            startIdle()
        } else runScriptWhenLoaded(createScriptFor(6))
    }

    override fun onTick(e: Float) {
        tryIdle()
    }

    override fun onAnimationEvent(trackIndex: Int, data: AnimParams, entry: SpineTrackEntry?) {
        // Only track-0 events from an entry other than the current track-0 entry get through.
        // Idle-like main animations arm the secondary cooldowns (mode 0); any other main animation
        // stops the secondary tracks (mode 1).
        if (trackIndex != 0 || entry == trackEntries[0]) return
        val idleStates = arrayOf("walk/default", "run/default", "walk/stay", extraAnimations[0], extraAnimations[1])
        if (trackNames[0] in idleStates)
            updateTracks(0)
        else updateTracks(1)
    }

    /**
     * For walk/end and run/end, the distance is CurveMath.area over the falling speed points,
     * divided by the range to give a fraction. If the skeleton lacks the plain name it tries
     * "_left", then "_right": with no "walk/end" but a "walk/end_left" present, the _left name is
     * kept.
     */
    override fun animationDistance(animName: String): Float {
        var animName = animName
        val speed = walkRange * walkScale
        val duration: Float
        if (animName == "walk/end") {
            val distance = CurveMath.area(Vector2(0.4f, walkRange), Vector2(0.825f, 0f))
            if (!spineObject.state.hasAnimation(animName)) {
                animName = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(animName)) {
                animName = "walk/end_right"
            }
            // Walk passes the scaled walk speed and multiplies the step length by 3; run passes
            // runRange and multiplies by 1.6.
            val length = computeStepLength(animName, speed, distance / walkRange)
            duration = length * 3f
        } else if (animName == "run/end") {
            val distance = CurveMath.area(Vector2(0.3f, runRange), Vector2(0.82f, 0f))
            if (!spineObject.state.hasAnimation(animName)) {
                animName = "run/end_left"
            }
            if (!spineObject.state.hasAnimation(animName)) {
                animName = "run/end_right"
            }
            val length = computeStepLength(animName, runRange, distance / runRange)
            duration = length * 1.6f
        } else return super.animationDistance(animName)
        return duration
    }

    fun createRandomIdle(honkingOff: Boolean): HorseCarriage {
        // Winter picks carriage script 4 or 5; any other season picks 2 or 3.
        val v = if (landscapeView.getContext().season.id == "winter") {
            listOf(4, 5)
        } else listOf(2, 3)
        return createScriptFor(v.random(Random.Default), honkingOff)
    }

    fun createScriptFor(id: Int, honkingOff: Boolean = false): HorseCarriage {
        var id = id
        // While the grandpa schedule has not started, honkingOff starts it and keeps the id.
        // Otherwise id % 2 applies, turning 2 and 4 into 0 and 3 and 5 into 1.
        if (id in 2..5 && !villageState.grandpaSchedule.started) {
            if (honkingOff) {
                villageState.grandpaSchedule.start()
            } else id %= 2
        }
        return HorseCarriage(this, id)
    }

    /**
     * @return [Boolean] running flag of the current horse script, or false if there is no such script
     */
    fun isScriptRunning(): Boolean {
        val script = this.script as? AbstractHorse ?: return false
        return script.isRunning
    }

    fun isNearTarget(): Boolean {
        val script = this.script as? AbstractHorse ?: return false
        if (!script.isRunning) return false
        // The script target is relative to the village origin, so the origin is added before
        // measuring the XZ distance against 50.
        return script.target().add(villageState.origin()).distance(worldPositionXZ) < 50f
    }

    /**
     * trackIndex must be 1 or 2, matching cooldowns[0] and cooldowns[1]. This arms the timer with
     * lastTime one second back and zero delay, so the next updateTracks(2) plays as soon as one
     * second exceeds the running track's duration.
     */
    fun resetCooldown(trackIndex: Int) {
        cooldowns[trackIndex - 1].lastTime = Platform.now() - 1000
        cooldowns[trackIndex - 1].delay = 0f
    }

    override fun computeSpeed(name: String, progress: Float): Float {
        // Example for run/walk_run with walkScale 1: at t = 0.5 the speed is 170, and v = 170 +
        // (340 − 170) × 0.25 = 212.5.
        val t = progress.coerceIn(0f, 1f)
        val speed = walkRange * walkScale
        val v: Float
        when (name) {
            "run/end" -> {
                val k = CurveMath.normalize(t, 0.3f, 0.82f)
                v = runRange + (0f - runRange) * k.pow(0.25f)
            }

            "walk/start" -> {
                v = (speed - 0f) * CurveMath.normalize(t, 0.125f, 0.6875f).pow(0.25f)
            }

            "walk/end" -> {
                v = speed + (0f - speed) * CurveMath.normalize(t, 0.4f, 0.825f)
            }

            // Pasture step animations move at a quarter of walkRange, which is 42.5, whatever
            // walkScale is.
            extraAnimations[0], extraAnimations[1] -> {
                v = walkRange * 0.25f
            }

            "run/walk_run" -> {
                v = speed + (runRange - speed) * (t * t)
            }

            else -> return super.computeSpeed(name, progress)
        }
        return v
    }

    fun scheduleScript() {
        whenLoaded {
            val script = RunningHorse(this)
            runScript(script)
        }
    }

    class Cooldown(var delay: Float, var lastTime: Long)

    override val frameRangeMap: Map<String, Pair<Int, Int>>
        get() = frameRanges

    /**
     * Does nothing unless the current script is an ActorScript, because it needs that script's
     * trackManager.
     */
    fun updateTracks(trackIndex: Int) {
        val script = this.script
        if (script !is ActorScript) return
        when (trackIndex) {
            0 -> {
                // Tail delay is 8 plus the truncated product of 4 and a random fraction. For
                // example, a draw of 0.9 gives 8 + 3 = 11 seconds, so the delay lies between 8 and
                // 11.
                if (cooldowns[0].lastTime == 0L) {
                    cooldowns[0].lastTime = Platform.now()
                    cooldowns[0].delay =
                        tailDelayRange.start + ((tailDelayRange.endInclusive - tailDelayRange.start) * this.random.nextFloat()).toInt()
                }

                if (cooldowns[1].lastTime == 0L) {
                    cooldowns[1].lastTime = Platform.now()
                    // The first head delay is 1 to 3 seconds.
                    cooldowns[1].delay = 1f + Random.Default.nextFloat() * 2
                }
            }
            1 -> {
                // Stops tracks 1 and 2 and sets lastTime to 0, so mode 2 skips both until mode 0
                // arms them again.
                for (i in cooldowns.indices) {
                    script.trackManager.stop(i + 1, 0.2f)
                    cooldowns[i].lastTime = 0
                }
            }
            2 -> {
                val time = Platform.now()
                for (i in cooldowns.indices) {
                    val index = i + 1
                    val cooldown = cooldowns[i]
                    if (cooldown.lastTime == 0L) {
                        continue
                    }

                    // Uses the length of the entry on this track, or 0 if there is none, so a
                    // playing animation's length is added to the wait.
                    var duration = 0f
                    with(trackEntries[index]) {
                        if (this != null) {
                            duration = animationEnd - animationStart
                        }
                    }

                    // Converts milliseconds to seconds. For example, 5000 ms elapsed with a 2 s
                    // tail and a delay of 10 gives 3, which is not above 10, so nothing plays.
                    val timeDiff = (time - cooldown.lastTime) * .001f
                    if (timeDiff - duration <= cooldown.delay) continue

                    when (index) {
                        1 -> {
                            // Weights 3:1:1:1:3 make tail and tail_4 the most common choices.
                            val trackName = WeightedRandom(
                                arrayOf(
                                    Pair(3f, "tracks/tail"),
                                    Pair(1f, "tracks/tail_1"),
                                    Pair(1f, "tracks/tail_2"),
                                    Pair(1f, "tracks/tail_3"),
                                    Pair(3f, "tracks/tail_4"),
                                )
                            ).pick()
                            script.trackManager.play(index, trackName, false, false)
                            cooldown.delay =
                                tailDelayRange.start + ((tailDelayRange.endInclusive - tailDelayRange.start) * random.nextFloat()).toInt()
                        }
                        2 -> {
                            // While a carriage is starting, no head track plays, but the delay and
                            // lastTime are still reset below.
                            if (!(script is HorseCarriage && script.isCarriageStart())) {
                                // Running uses only waving_mane, and pasture stepping uses grass
                                // pinching. Any other main animation picks between waving_mane and
                                // neighing.
                                when (trackNames[0]) {
                                    "run/default" -> listOf(extraAnimations[4]).random(Random.Default).let {
                                        script.trackManager.play(
                                            index, it, false, false
                                        )
                                    }
                                    extraAnimations[0], extraAnimations[1] ->
                                        script.trackManager.play(index, extraAnimations[2], true, false)

                                    else -> listOf(extraAnimations[4], "tracks/head_neighs").random(Random.Default).let {
                                        script.trackManager.play(
                                            index, it, false, false
                                        )
                                    }
                                }
                            }
                            // Later head delays are 2 to 4 seconds.
                            cooldown.delay = Random.Default.nextFloat() * 2f + 2f
                        }
                        else -> continue
                    }
                    cooldown.lastTime = Platform.now()
                }
            }
        }
    }

    companion object {
        /**
         * Seconds, used for every tail delay.
         */
        private val tailDelayRange = 8f..12f
        /**
         * Indexed by position: 0 and 1 are the pasture steps, 2 is grass pinching, 3 is kicks and
         * 4 is the mane, so reordering changes the behaviour of updateTracks, computeSpeed and
         * onAnimationEvent.
         */
        val extraAnimations = arrayOf(
            "pasture/default_1_step", "pasture/default_2_step",
            "pasture/default_head_pinching_grass", "tracks/kicks", "tracks/waving_mane"
        )
    }

    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        // The horse's default: off stage until its delay timer ticks and onTick starts an idle.
        resetDelayTimer()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap handler exists only while the horse is on stage; doStageRemoved removes it.
        onTap.add(::cycleSkin)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::cycleSkin)
    }

    fun start() {
        if (Config.disableIdle)
            return
        // A 30% chance starts script 7 at once; otherwise the horse waits for the delay timer.
        if (random.nextFloat() <= 0.3f) {
            runScriptWhenLoaded(createScriptFor(7))
        } else resetDelayTimer()
    }
}
