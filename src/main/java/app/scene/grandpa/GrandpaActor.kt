package app.scene.grandpa

import app.animation.AnimationHelper
import app.behavior.HeadTrackingActor
import app.behavior.ScriptHuman
import app.character.ActivityRegistry
import app.character.SkinInfo
import app.character.VillageLandscape
import app.character.VillageLifePart
import app.scene.ScriptPairScenario
import app.tracks.BodyTracks
import common.Config
import platform.Platform
import scripting.Script
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.random.Random
import outfit.Outfit

/**
 * Grandpa's actor. Between scenes he picks one of the grandpa_* activities of ActivityRegistry
 * whose rules fit the season, the weather, the temperature and the hour, and runs its scene; the
 * commands of the life part start a given scene through the play* methods.
 */
class GrandpaActor(view: LandscapeView) : HeadTrackingActor(view) {
    /**
     * Grandpa lives only in the village landscape; any other landscape fails this cast when he is
     * built.
     */
    private val villageLandscape = view.landscape as VillageLandscape
    private val village: VillageLifePart
        get() = villageLandscape.life
    /**
     * Seeded from the platform; it drives his scene picks, the variants drawn in the scenes map
     * and every mood draw.
     */
    private val random = Random(Platform.getRandomSeed())
    private val animationHelper = AnimationHelper(view)

    /** Grandpa's mood; drawn anew whenever a scene starts. */
    val moodState = MoodState()

    init {
        name = "grandpa"
        skeletonName = "grandpa"
        atlasName = "grandpa"
        atlasPages = arrayOf("grandpa.skel")
        animationOverride = "walk/0"
        direction = 1
        scale = 0.78124994f
        turnSpeed = 54.687496f
        stopRange = 17.187498f
        fadeDuration = 10.937499f
    }

    fun start() {
        // His day starts in the house: a scene brings him out.
        isVisible = false
        village.grandpaSchedule.started = true
        resetDelayTimer()
    }

    /**
     * A pick is attempted on every tick.
     */
    override fun onTick(deltaTime: Float) {
        updateBehavior()
    }

    /** Runs a scene that fits the current conditions, or waits for the next tick if none does. */
    fun updateBehavior() {
        // A disposed actor picks nothing.
        if (isDisposed) return
        // Every key of scenes must exist in ActivityRegistry, or this lookup fails.
        val ids = scenes.keys.filter { isActivityAllowed(checkNotNull(ActivityRegistry.getActivities()[it])) }
        if (ids.isEmpty()) {
            // Nothing fits now: the delay starts over before the next try.
            resetDelayTimer()
            return
        }
        // Each fitting activity has an equal chance.
        val createScene = checkNotNull(scenes[ids.random(random)])
        // Scenes he picks himself always run with flags 0.
        runScene(0) { createScene(this) }
    }

    /**
     * Every rule of the activity must pass: the season; the kind of weather (any when the list is
     * empty); the air temperature in the first range and the water temperature, read as the air
     * temperature where the weather gives none, in the second; the local hour in the third; and
     * no animation, falling rain or snow, or thunder unless the activity allows it.
     */
    private fun isActivityAllowed(info: SkinInfo): Boolean {
        val context = landscape.context
        val sky = context.weather.sky
        // Truncated toward zero: 24.9 counts as 24 and -0.5 as 0.
        val temperature = context.getTemperature().toInt()
        if (!info.seasons.contains(context.season.id)) return false
        if (info.precipTypes.isNotEmpty() && !info.precipTypes.contains(sky.precipitation.type)) return false
        // Both bounds are inclusive, and this check and the next test the same truncated value.
        if (temperature !in info.windRange.min..info.windRange.max) return false
        if (temperature !in info.precipRange.min..info.precipRange.max) return false
        // The fraction is dropped: 13.9 counts as hour 13 for dayRange.
        if (getLocalHour().toInt() !in info.dayRange) return false
        if (!info.allowActive && animationHelper.isActive()) return false
        if (!info.allowRain && sky.rain.isFalling()) return false
        if (!info.allowThunder && sky.isThunder()) return false
        return true
    }

    /** The hour of the landscape's local time, with its fraction: 13.5 is half past one. */
    fun getLocalHour(): Float {
        val time = landscape.context.getMoment().getTime()
        // floorMod keeps the result in 0..24 even for negative times: 90,000,000 ms gives 1.0, and
        // -3,600,000 ms gives 23.0.
        return Math.floorMod(time, DAY_MS) / HOUR_MS
    }

    /** Once grandpa is loaded, builds the scene with its [flags] and runs it in place of his current one. */
    private fun runScene(flags: Int, createScene: () -> GrandpaBase) {
        // Nothing happens until grandpa is loaded; the mood is drawn before the scene is built, so
        // the new scene reads fresh values.
        whenLoaded {
            moodState.draw()
            val scene = createScene()
            // Flags are set after the scene is built and before it runs, so its constructor does
            // not see them.
            scene.flags = flags.toUInt()
            runScript(scene)
        }
    }

    override fun doScriptFinish(script: Script) {
        // A scene replaced by another leaves the delay to that one. The next pick waits for the
        // delay; none is made while scripts are paused, debugged or tested.
        if (this.script != null) return
        // The outfit of the scene (swimming, sunbathing, sport...) is taken off with it.
        setOutfit(null)
        if (!Config.scriptsPaused.value && !Config.isDebug && !Config.isTest) {
            resetDelayTimer()
        }
    }

    /** Dresses grandpa in the skin [outfit], or in his everyday one when null. */
    fun setOutfit(outfit: String?) {
        baseAnimName = outfit
        // Null falls back to the everyday skin.
        spineObject.skeleton.setSkin(outfit ?: EVERYDAY_SKIN)
        // Spine shows a new skin's attachments only once the slots are back in their setup pose.
        spineObject.skeleton.setToSetupPose()
    }

    /**
     * Grandpa has his skates on ([on]) or off, as "skates/start" and "skates/finish" leave him: for
     * a scene that starts him on the ice without putting them on.
     */
    fun setSkatesMode(on: Boolean) {
        val entry = spineObject.state.setAnimation(0, if (on) "skates/start" else "skates/finish", false)
        // The clip is jumped to its end and applied with a zero-length update, so his last pose
        // shows at once without playing it.
        entry.trackTime = entry.trackDuration
        spineObject.update(0f)
    }

    /** Puts grandpa's skeleton back in its setup pose, with no animation left on its tracks. */
    fun resetPose() {
        // The tracks are cleared first; otherwise an animation left on them would pose the
        // skeleton again on the next update.
        clearAllTracks()
        spineObject.skeleton.setToSetupPose()
    }

    /** The scene for two that grandpa takes part in next: the scene he is in now ends. */
    fun attachScript(scene: ScriptPairScenario) {
        // The running scene, if any, is cancelled before grandpa turns to the pair scene.
        script?.cancel()
        headTarget = scene
    }

    /**
     * Patty-cake: grandma is drawn inside grandpa's "grandma" slot, so that their clapping hands
     * interleave; her own actor is hidden meanwhile, as the cat's is while it lies in her lap.
     */
    fun addGrandmaSprite() {
        val grandma = village.grandma
        // Her scale divided by his keeps her own size inside his slot: 0.7 against 0.78125 gives
        // about 0.896.
        attachActor("grandma", "grandma", 0f, grandma.scale / scale, 0f, 0f, 0f, 0f, 0f, 0f, true, "grandma")
        // Her own actor is hidden so she is not drawn twice.
        grandma.isVisible = false
    }

    /** Takes grandma out of grandpa's slot and shows her own actor again. */
    fun ensureGrandmaVisible() {
        removeActorFromSlot("grandma", "grandma")
        // The exact reverse of addGrandmaSprite: the slot is emptied before her actor shows again.
        village.grandma.isVisible = true
    }

    /** Plays [name] as a scene of its own, as on the horse's sleigh. */
    override fun playAnimation(name: String) {
        runScene(0) { GrandpaSingleAnimationScene(this, name) }
    }

    // One method for each grandpa command of the life part: [flags] is the scene's flags value.

    /** "yoga": the lotus workout. */
    fun playYoga(flags: Int) = runScene(flags) { WorkoutScene(this, 2) }

    /** "bucket": water from the well. */
    fun playBucket() = runScene(0) { GrandpaWell(this) }

    /** "turns": a walk around the village. */
    fun playStroll() = runScene(0) { GrandpaWander(this) }

    /** "pig_chase": the pig pursuit has no scene of its own; grandpa idles. */
    fun playPigChase() = playAnimation("idle/0")

    /**
     * "sleigh": grandpa rides the horse's sleigh (horse scripts 4 and 5), the scene that plays his
     * "sleigh/idle"; on his own that scene hides him, as he is drawn on the sleigh.
     */
    fun playSleigh(flags: Int) = village.horse.runScriptWhenLoaded(village.horse.createScriptFor(4 + random.nextInt(2), true))

    /** "swim" and "duck". */
    fun playWaterAction(duck: Boolean) = runScene(0) { GrandpaSwimmingScene(this, duck) }

    /** "axe": chops wood. */
    fun playAxe() = runScene(0) { GrandpaWoodcutterScript(this) }

    /** "guitar", "balalayka", "book": the bench [variant] 1, 2 or 3. */
    fun playOnBench(variant: Int, flags: Int) = runScene(flags) { GrandpaBenchScene(this, variant) }

    /** "sunbathe". */
    fun playSunbathe(flags: Int) = runScene(flags) { GrandpaSunbathe(this) }

    /** "tamburin": the shaman dance. */
    fun playDance(flags: Int) = runScene(flags) { GrandpaSingleAnimationScene(this, "schaman") }

    /** "ski". */
    fun playSki(flags: Int) = runScene(flags) { SkiScene(this) }

    /** "scythe": mows the grass. */
    fun playScythe() = runScene(0) { GrandpaMow(this) }

    /** "artist": paints the picture of [variant] 0, the summer tree. */
    fun playArtist(variant: Int) = runScene(0) { ArtistScene(this, variant) }

    /** "kite". */
    fun playKite() = runScene(0) { GrandpaKiteScene(this) }

    /** "cup": coffee on the bench. */
    fun playCoffee(flags: UInt) = runScene(flags.toInt()) { GrandpaCoffee(this) }

    /** "skating". */
    fun playSkating(flags: Int) = runScene(flags) { IceSkatingScene(this) }

    /** "tree": shakes the apple tree. */
    fun playTree(flags: Int) = runScene(flags) { GrandpaAppleTreeScene(this) }

    /** "mushroom". */
    fun playMushroom(flags: Int) = runScene(flags) { GrandpaMushroomsScene(this) }

    /** "thinking". */
    fun playThinking(flags: Int) = runScene(flags) { GrandpaSingleAnimationScene(this, "mini_scene/thinkig_like_steve") }

    /** "workout": one of the three workouts. */
    fun playWorkout(flags: Int) = runScene(flags) { WorkoutScene(this, random.nextInt(3)) }

    /** "bench": the bench [variant] 0, idles and naps. */
    fun playBench(variant: Int) = runScene(0) { GrandpaBenchScene(this, variant) }

    /** "fish": at the pond, or through the ice in winter. */
    fun playFishing(flags: Int) = runScene(flags) {
        // The season is read when the scene is built, after grandpa has loaded.
        if (landscape.context.season.id == "winter") WinterFishingScene(this) else GrandpaFishingScript(this)
    }

    /** "test_grandpa": one of the mini-scenes at the door. */
    fun playMiniScene() = runScene(0) { GrandpaSingleActionScene(this, random.nextInt(6)) }

    /** "mona": the artist [variant] 1, who paints grandma on the bench. */
    fun playMonaLisa(variant: Int, flags: Int) = runScene(flags) { ArtistScene(this, variant) }

    override fun homeOutAnimPair(i: Int): Pair<String, String> {
        // Only i == 1 selects the second clip; any other value, negative ones included, gives the
        // first.
        val s = BodyTracks.homeOutAnims[if (i != 1) 0 else 1]
        return Pair(s, "open_home_out")
    }

    override fun createHomeInAction(): ScriptHuman.HomeInAction = GrandpaArrivalState(this)

    /**
     * Every phase gets the same range, keyed by the clip on track 0; null when that clip has no
     * entry.
     */
    override fun getWalkFrameRange(phase: Int): Pair<Int, Int>? = frameRangeMap[trackNames[0]]

    /** Grandpa walks in through the door: his body clip and the door's, as [animPair] names them. */
    class GrandpaArrivalState(private val grandpa: GrandpaActor) : ScriptHuman.HomeInAction() {
        init {
            animPair = Pair(BodyTracks.homeInAnims[0], "open_home_in")
        }

        override fun onArrive() {
            grandpa.direction = 1
            val p = checkNotNull(animPair)
            threshold = 1f

            // Body track 0 and the door animation share speedScale; they are kept in step as a
            // pair when both entries exist.
            val door = grandpa.village.doorController
            val entry = owner.trackManager.play(0, p.first, false)
            // The door plays at grandpa's speedScale, so the two clips keep the same pace.
            val doorEntry = door.playAnimation(p.second, owner.speedScale)
            if (entry != null && doorEntry != null) {
                owner.trackPairs.add(Pair(entry, doorEntry))
            }
            door.play("idle", 1f, true)
        }
    }

    /**
     * Grandpa's mood: energy, patience and mood from 0 to 1, drawn for each scene, and the heat of
     * the day. The scenes ask it whether he stretches after coming out, how long he keeps at a
     * task and whether he sweats.
     */
    inner class MoodState {
        /**
         * All three stay at 1 until the first scene draws them.
         */
        var energy = 1f
            private set
        var patience = 1f
            private set
        var mood = 1f
            private set

        fun draw() {
            // Each value is uniform in [0, 1), drawn independently.
            energy = random.nextFloat()
            patience = random.nextFloat()
            mood = random.nextFloat()
        }

        /** Low on energy: he stretches once he is out of the house. */
        val isTired get() = energy < 0.5f

        /** 0 fresh, 1 tired, 2 in between: how often he rests between strokes. */
        fun getLevel() = when {
            // Energy 0.2 gives 1, 0.5 gives 2 and 0.9 gives 0; at 0.5 he counts as not tired but
            // still in between.
            energy < 1f / 3f -> 1
            energy < 2f / 3f -> 2
            else -> 0
        }

        /** Warm enough to sweat at work. */
        fun isHot() = landscape.context.getTemperature() >= HOT_TEMPERATURE

        /** What he wears on his head for a workout: a winter hat in winter, none when hot, else a headband. */
        fun headwear(): Outfit.Headwear = when {
            landscape.context.season.id == "winter" -> Outfit.Headwear.WINTER_HAT
            // Winter wins over heat: no bare head in a hot winter.
            isHot() -> Outfit.Headwear.NAKED
            else -> Outfit.Headwear.HEADBAND
        }
    }

    companion object {
        /**
         * 86,400,000 ms, a Long to match the clock time in floorMod.
         */
        private const val DAY_MS = 24L * 3600000L
        /**
         * A Float, so the hour keeps its fraction.
         */
        private const val HOUR_MS = 3600000f
        /**
         * Compared with >=, so exactly 25 already counts as hot.
         */
        private const val HOT_TEMPERATURE = 25f
        private const val EVERYDAY_SKIN = "holiday"

        /** The scene of each grandpa activity that he may choose by himself. */
        private val scenes: Map<String, (GrandpaActor) -> GrandpaBase> = mapOf(
            "grandpa_apple_tree" to ::GrandpaAppleTreeScene,
            "grandpa_artist" to { ArtistScene(it, it.random.nextInt(2)) },
            "grandpa_bench" to { GrandpaBenchScene(it, it.random.nextInt(4)) },
            "grandpa_bench_chicken_feed" to ::BenchChickenFeedScene,
            "grandpa_coffee" to ::GrandpaCoffee,
            "grandpa_digging" to ::GrandpaDiggingScene,
            "grandpa_dog_play" to ::DogFetchScene,
            "grandpa_fishing" to ::GrandpaFishingScript,
            "grandpa_ice_skating" to ::IceSkatingScene,
            "grandpa_mow" to ::GrandpaMow,
            "grandpa_mushrooms" to ::GrandpaMushroomsScene,
            "grandpa_single_action" to { GrandpaSingleActionScene(it, it.random.nextInt(6)) },
            "grandpa_ski" to ::SkiScene,
            "grandpa_snowman" to ::SnowmanScene,
            "grandpa_sunbathe" to ::GrandpaSunbathe,
            "grandpa_swimming" to { GrandpaSwimmingScene(it, false) },
            "grandpa_wander" to ::GrandpaWander,
            "grandpa_well" to ::GrandpaWell,
            "grandpa_winter_fishing" to ::WinterFishingScene,
            "grandpa_woodcutter" to ::GrandpaWoodcutterScript,
            "grandpa_workout" to { WorkoutScene(it, it.random.nextInt(3)) },
        )

        /** Grandpa's happy clips. */
        fun happyAnims() = listOf("dance/happy/default")
    }
}
