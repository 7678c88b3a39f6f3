/*
 * Drives the grandma character in the village landscape. It is a head-tracking actor that sets up
 * her skeleton and animation tuning, picks a behavior script on each tick and runs it once her
 * assets are loaded. updateBehavior first tries playing with the cat, then serving or taking in
 * the milk bowl, and only then draws random moods, which it checks against the season, weather and
 * day rules in ActivityRegistry. Timestamps kept in landscapeInfo link the milk bowl and cow
 * milking choices across calls. Taps cycle her skin through a list chosen by region, and onShow
 * picks her first skin from the season and region.
 */
package app.grandma

import app.character.ActorScript
import app.animation.AnimationHelper
import app.behavior.HeadTrackingActor
import app.behavior.ScriptHuman
import app.character.ActivityRegistry
import app.character.ClimateWatcher
import app.character.VillageLandscape
import app.character.VillageLifePart
import common.Config
import platform.Platform
import yo.lib.mp.gl.landscape.core.LandscapeView
import math.Constants
import geom.Vector2
import spots.PoseType
import scripting.Script
import app.ixritix.IxriTix
import app.street.animal.CatDestinationScript
import app.street.animal.PlayGrandmaActivity
import app.time.TimeUtil
import app.tracks.BodyTracks
import kotlin.random.Random
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.landscape.LandscapeInfo

class Grandma(view: LandscapeView) : HeadTrackingActor(view) {
    /**
     * The cast assumes the view always holds a VillageLandscape; any other landscape throws
     * ClassCastException during construction.
     */
    private val villageLandscape = view.landscape as VillageLandscape
    /**
     * Lazy, so the village life part is read from the landscape on first use and not while the
     * actor is being constructed.
     */
    private val villageState = lazy { getVillageFromLandscape(this) }
    private val village: VillageLifePart
        get() = villageState.value
    private val landscapeInfo: LandscapeInfo
        get() = villageLandscape.landscapeInfo
    /**
     * Seeded from Platform.getRandomSeed and created on first use; both the mood draws and the
     * milk bowl roll use it.
     */
    private val random by lazy { createRandom() }
    private val animationHelper = AnimationHelper(view)

    /**
     * Index into getSkins(); each tap advances it and wraps it to the list size.
     */
    private var skinIndex = 0

    /**
     * Fixed tuning values for size, turning, stopping and fades that the base actor uses.
     */
    init {
        name = "grandma"
        skeletonName = "grandma"
        atlasName = "grandma"
        atlasPages = arrayOf("grandma.skel")
        animationOverride = "walk/0"
        direction = 1
        scale = 0.78124994f
        turnSpeed = 54.687496f
        stopRange = 17.187498f
        fadeDuration = 10.937499f
    }

    companion object {
        private fun createRandom() = Random(Platform.getRandomSeed())

        private fun getVillageFromLandscape(f: Grandma) = f.villageLandscape.life

        /**
         * Starts a bench script with the given flags, then calls afterRun as soon as runScript
         * returns, not when the script finishes.
         */
        private fun runBenchScriptThen(
            f: Grandma,
            i: Int,
            afterRun: () -> Unit,
            h: IxriTix,
        ) {
            GrandmaBenchScript(f, 0).apply {
                flags = i.toUInt()
                f.runScript(this)
            }
            afterRun()
        }

        private fun runCoffeeScript(
            f: Grandma,
            i: Int,
            h: IxriTix,
        ) {
            GrandmaCoffeeScript(f).apply {
                flags = i.toUInt()
                f.runScript(this)
            }
        }

        private fun runMilkCowScript(
            f: Grandma,
            i: Int,
            h: IxriTix,
        ) {
            // If the cow is visible, its running script is cancelled and it is hidden before the
            // milking script is queued.
            val d = f.village.cow
            if (d.isVisible) {
                d.script?.cancel()
                d.isVisible = false
            }
            GrandmaMilkCow(f).apply {
                flags = i.toUInt()
                // This helper queues with runScriptWhenLoaded, while the bench and coffee helpers
                // call runScript directly.
                f.runScriptWhenLoaded(this)
            }
        }
    }

    /**
     * Stored once, so doStageAdded and doStageRemoved add and remove the same listener object.
     */
    private val tapListener: (RsMotionEvent) -> Unit = ::onTap

    private fun onTap(event: RsMotionEvent) {
        // Taps do nothing while the village is disabled.
        if (!village.isEnabled) return
        skinIndex++
        val skins = getSkins()
        // Wraps the index: with three skins, 2 + 1 = 3 becomes 0, which brings back the regional
        // outfit.
        skinIndex %= skins.size
        spineObject.skeleton.setSkin(skins[skinIndex])
        spineObject.skeleton.setToSetupPose()
    }

    /**
     * Builds one candidate. Milking wins whenever the cow is hidden and more than 43200000 has
     * passed since cow_milking_timestamp. Otherwise wander, bench or coffee is drawn with equal
     * odds.
     */
    private fun createMoodScript(): GrandmaBehavior {
        val cow = village.cow
        if (!cow.isVisible && TimeUtil.now() - landscapeInfo.getTimestamp("cow_milking_timestamp") > 43200000L) {
            return GrandmaMilkCow(this)
        }
        // nextInt(3) yields only 0, 1 or 2, so the else branch is never reached.
        val mood = random.nextInt(3)
        return when (mood) {
            0 -> GrandmaWander(this)
            1 -> GrandmaBenchScript(this, 0)
            2 -> GrandmaCoffeeScript(this)
            else -> throw Exception("Unknown mood")
        }
    }

    fun runBenchScript(
        i: Int,
        afterRun: () -> Unit,
    ) {
        // Waits until her assets are loaded; afterRun runs inside that deferred call.
        whenLoaded { h -> runBenchScriptThen(this, i, afterRun, h) }
    }

    override fun onShow() {
        // Computed only while baseAnimName is null, so later shows reuse the first choice even if
        // the season or region changes.
        if (baseAnimName == null) {
            baseAnimName =
                if (landscape.context.season.id != "winter") {
                    when (villageLandscape.climateWatcher.region) {
                        ClimateWatcher.Region.WEST -> "american"
                        else -> "russian"
                    }
                } else {
                    "winter"
                }
        }
        // baseAnimName is used as a skin name here; checkNotNull cannot fail because the block
        // above sets it whenever it is null.
        spineObject.skeleton.setSkin(checkNotNull(baseAnimName))
        spineObject.skeleton.setToSetupPose()
    }

    override fun onTick(deltaTime: Float) {
        updateBehavior()
    }

    /**
     * The cat's current script is cancelled first. With i equal to 1, the cat takes the
     * play_cat_grandma activity with a PlayGrandmaActivity destination, and the same activity is
     * queued for grandma. Any other value places the cat at the tree spot in direction 2 and
     * enters it into the scene before the request is sent. In both cases GrandmaPlayCat starts at
     * once with i as its flags.
     */
    fun playCatInteraction(i: Int) {
        val cat = village.cat
        cat.script?.cancel()
        if (i == 1) {
            cat.setActivity("play_cat_grandma")
            queuedActivity = "play_cat_grandma"
            val f = CatDestinationScript(cat)
            f.destination = PlayGrandmaActivity(f)
            cat.runScript(f)
        } else {
            cat.direction = 2
            cat.spot = PoseType.SpotType.TREE
            val e = CatDestinationScript(cat)
            e.enterScene()
            cat.runScript(e)
            cat.handleRequest("play_cat_grandma")
        }
        val g = GrandmaPlayCat(this)
        g.flags = i.toUInt()
        runScript(g)
    }

    fun runCoffeeScript(i: Int) {
        whenLoaded { h -> runCoffeeScript(this, i, h) }
    }

    override fun animationDistance(animName: String): Float =
        if (animName == "walk/end") {
            val distance =
                Constants.distance(
                    Vector2(0f, walkRange),
                    Vector2(0.6f, 0f),
                )
            // Picks the end clip by fallback: walk/end if the state has it, otherwise
            // walk/end_left, and if that is missing too, walk/end_right. The offset over walkRange
            // * walkScale is then multiplied by 4.
            val endName = if (spineObject.state.hasAnimation(animName)) animName else "walk/end_left"
            computeAnimationOffset(
                if (spineObject.state.hasAnimation(endName)) endName else "walk/end_right",
                walkRange * walkScale,
                distance,
            ) * 4
        } else {
            super.animationDistance(animName)
        }

    /**
     * Home entry uses EnterHomeState, which also drives the door.
     */
    override fun createHomeInAction() = EnterHomeState()

    fun runMilkCowScript(i: Int) {
        whenLoaded { h -> runMilkCowScript(this, i, h) }
    }

    fun startWalking() {
        runScript(GrandmaTestbed(this))
    }

    fun updateBehavior() {
        if (isDisposed) return
        val nowMs = TimeUtil.now()
        val cat = village.cat
        // When the cat is at the tree, a coin flip decides whether to ask it to play. Only if the
        // cat accepts does GrandmaPlayCat start, and the rest of the choice is then skipped.
        if (cat.spot == PoseType.SpotType.TREE && Random.nextFloat() < 0.5f) {
            if (cat.handleRequest("play_cat_grandma")) {
                val s = GrandmaPlayCat(this)
                runScriptWhenLoaded(s)
                return
            }
        }
        val hasMilkBowl = village.sceneBridge.hasMilkBowl
        // With no bowl, each call has a 1 in 8 chance to take one out. The take-out time is stored
        // first so that the take-in check below can measure from it.
        if (!hasMilkBowl && random.nextInt(8) == 0) {
            landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            runScriptWhenLoaded(GrandmaMilkBowlServeScript("take_out", this))
            return
        }
        // A bowl that is present but not marked taken out is brought back in once more than 900000
        // has passed since take-out, or at once if the scene bridge is not ready. The timestamp is
        // cleared before the script is queued.
        if (hasMilkBowl &&
            !village.sceneBridge.isTakenOut &&
            (nowMs - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000L || !village.sceneBridge.isReady)
        ) {
            landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            runScriptWhenLoaded(GrandmaMilkBowlServeScript("take_in", this))
            return
        }
        // Up to 64 random picks until one fits the current conditions
        for (i in 64 downTo 1) {
            val g = createMoodScript()
            if (isScriptAllowed(g)) {
                runScriptWhenLoaded(g)
                return
            }
            // A rejected candidate that has already started is cancelled before the next draw.
            if (g.isStarted) {
                g.cancel()
            }
        }
        // If all 64 draws are rejected, nothing runs on this call and the delay timer restarts.
        resetDelayTimer()
    }

    /**
     * Checks a candidate against its ActivityRegistry entry and rejects it on the first rule that
     * fails. checkNotNull throws if the script id has no registry entry.
     */
    private fun isScriptAllowed(g: GrandmaBehavior): Boolean {
        val activities = ActivityRegistry.getActivities()
        val info = checkNotNull(activities[g.scriptId])
        val windRange = info.windRange.min.toFloat()..info.windRange.max.toFloat()
        val precipRange = info.precipRange.min.toFloat()..info.precipRange.max.toFloat()
        val weather = landscape.context.weather
        val dayOfYear = TimeUtil.dayOfYear(landscape.context.moment.time)
        val sky = landscape.context.weather.sky
        val precipType = sky.precipitation.type
        val rain = sky.rain
        val localWind = if (weather.local.wind.isKnown()) weather.local.wind else weather.wind

        if (!info.seasons.contains(landscape.context.season.id)) return false
        // An empty precipTypes list accepts any precipitation type.
        if (!info.precipTypes.isEmpty() && !info.precipTypes.contains(precipType)) return false
        if (weather.wind.isKnown() && !windRange.contains(weather.wind.value)) return false
        // The local wind falls back to the global wind when it is unknown, and it is tested
        // against windRange as well.
        if (localWind.isKnown() && !windRange.contains(localWind.value)) return false
        val dayOfYearRange = info.dayRange
        // Both ends are inclusive: with first 100 and last 200, day 150 passes, day 200 passes and
        // day 250 is rejected.
        if (dayOfYear !in dayOfYearRange.first..dayOfYearRange.last) return false
        if (!info.allowActive && animationHelper.isActive()) return false
        if (!info.allowRain && rain.isFalling()) return false
        if (!info.allowThunder && sky.isThunder()) return false
        return true
    }

    /**
     * Three skins per region; outside winter, onShow picks the first one.
     */
    private fun getSkins() =
        when (villageLandscape.climateWatcher.region) {
            ClimateWatcher.Region.WEST -> listOf("american", "swim", "winter")
            else -> listOf("russian", "swim", "winter")
        }

    override fun homeOutAnimPair(i: Int): Pair<String, String> {
        // Any i other than 1 selects the first home-out clip; the door always plays
        // grandma/open_home_out.
        val s = BodyTracks.homeOutAnims[if (i != 1) 0 else 1]
        return Pair(s, "grandma/open_home_out")
    }

    override fun computeSpeed(
        name: String,
        f: Float,
    ): Float {
        // Progress f is clamped to 0..1 before any curve is applied.
        val i = f.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                // walk/start scales walkRange by the square root of a lerp between 0.45 and 1,
                // driven by the clamped progress.
                val l = Constants.lerp(i, 0.45f, 1f)
                walkRange * Math.pow(l.toDouble(), 0.5).toFloat()
            }

            "walk/end" -> {
                val l = Constants.lerp(i, 0f, 0.6f)
                // This equals walkRange * (1 - l), so with l = 0.6 the speed falls to 0.4 *
                // walkRange.
                walkRange + (0f - walkRange) * l
            }

            "walk/end_left", "walk/end_right" -> {
                // The sided end clips share the walk/end curve.
                val l = Constants.lerp(i, 0f, 0.6f)
                walkRange + (0f - walkRange) * l
            }

            else -> super.computeSpeed(name, f)
        }
    }

    /**
     * The delay timer restarts only for a script not marked finished, and only when scripts are
     * not paused and neither debug nor test mode is on.
     */
    override fun doScriptFinish(script: Script) {
        if (script.isFinished) return
        if (!Config.scriptsPaused.value && !Config.isDebug && !Config.isTest) {
            resetDelayTimer()
        }
    }

    /**
     * The tap listener follows stage presence: it is added when she joins the stage and removed
     * when she leaves it.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        this.onTap.add(tapListener)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.onTap.remove(tapListener)
    }

    fun start() {
        // A take-out within the last 900000 resets the scene bridge before the delay timer starts.
        if (TimeUtil.now() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 900000L) {
            village.sceneBridge.reset()
        }
        resetDelayTimer()
    }

    /** Ready for a scene with grandpa: she sits at her bench or coffee. */
    fun isReady(): Boolean {
        val script = getScript() ?: return false

        return when (script) {
            is GrandmaBenchScript -> {
                val list = listOf(GrandmaBenchScript.BenchAction::class)
                // She is ready only while the bench queue is at its BenchAction step or the coffee
                // queue is at CoffeeAction.
                list.contains(script.commandQueue.currentType)
            }
            is GrandmaCoffeeScript -> {
                val list = listOf(GrandmaCoffeeScript.CoffeeAction::class)
                list.contains(script.commandQueue.currentType)
            }
            else -> false
        }
    }

    inner class EnterHomeState : ScriptHuman.HomeInAction() {
        /**
         * Turns her to direction 1, then plays the body's home-in clip on track 0 together with
         * the door's clip.
         */
        override fun onArrive() {
            this@Grandma.direction = 1
            val p = checkNotNull(animPair)
            threshold = 1f

            val entry = owner.trackManager.play(0, p.first, false)
            val doorEntry = village.doorController.playAnimation(p.second, owner.speedScale)
            // The pair is recorded in trackPairs only when both play calls return an entry.
            if (entry != null && doorEntry != null) {
                owner.trackPairs.add(Pair(entry, doorEntry))
            }
            village.doorController.play("idle", 1f, true)
        }

        init {
            // Defaults to the first home-in clip and the grandma door clip; onArrive requires
            // animPair to be non-null.
            animPair = Pair(BodyTracks.homeInAnims[0], "grandma/open_home_in")
        }
    }

    /** Plays her running script [speed] times as fast (screenshot and video tracks). */
    fun setScriptSpeed(speed: Int) {
        (script as? ActorScript)?.setSpeedScale(speed)
    }
}
