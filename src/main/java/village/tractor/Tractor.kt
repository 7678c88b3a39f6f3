/*
 * Runs a tractor on a repeating cycle. start launches a random wait script on the landscape
 * ticker. When that wait finishes without being cancelled, waitListener goes through restart to
 * checkAndStart, which either waits again while the village horse runs a script or, once loaded,
 * runs a TractorDriveScript. doScriptFinish starts a new wait after any finished script that was
 * not cancelled. Setting isLightsOn switches the light slot attachments, and applySkins builds a
 * composite skin that applySkin owns and later destroys.
 */
package village.tractor

import yo.lib.mp.gl.landscape.core.LandscapeView
import scripting.Script
import scripting.ScriptRun
import app.ixritix.IxriTix
import common.Config
import platform.Platform
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.EventListener
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.CppSpineCompositeSkin
import app.character.VillageLandscape
import app.character.VillageLifePart

/**
 * Automatic tractor
 */
class Tractor(view: LandscapeView) : IxriTix(view) {

    // own random source for the start delays
    private val random: Random by lazy { createRandom() }
    /**
     * Resolved on first use by casting the landscape to VillageLandscape.
     */
    private val village: VillageLifePart by lazy { lookupVillage(this) }
    private val landscapeView: LandscapeView = view

    /**
     * This value is returned by getBaseAnimation, and the drive script sets it to
     * default_big_dirt.
     */
    var animationName: String = "default"
    /**
     * This skin is added after the tractor skin in applySkins. The drive script may switch it to
     * man/pig.
     */
    var humanSkin: String = "man/blue"

    /**
     * Holds the composite skin this tractor owns. It is destroyed when it is replaced or disposed.
     */
    private var compositeSkin: CppSpineCompositeSkin? = null

    // true if should be lit up
    var isLightsOn = true
        set(value) {
            // Equal values return early, so updateLights only runs on a real change.
            if (field == value) return
            field = value
            updateLights()
        }

    init {
        animationOverride = "default"
        name = "tractor"
        skeletonName = "tractor"
        atlasName = "tractor"
        atlasPages = arrayOf("tractor.skel")
        direction = 2
        this.setScale(0.17187499f)
        idleRange = 1f
        walkRange = 600f
        turnSpeed = 1.0f
        stopRange = 1f
        fadeDuration = 1f
    }

    /**
     * Poses frame zero of the looping default animation to read its bounds, then clears the tracks
     * and restores the saved light flag.
     */
    override fun measureBounds(): Rectangle {
        // measure the default animation with the lights off
        val lightsOn = isLightsOn
        isLightsOn = false
        spineObject.getState().setAnimation(0, "default", true)
        // This explicit call is needed because the setter skips updateLights when the flag was
        // already false.
        updateLights()
        spineObject.update(0f)
        val bounds: Rectangle = spineObject.getBounds(0)
        // turn off all tracks
        spineObject.getState().clearTrack(0)
        spineObject.getState().setEmptyAnimations(0f)
        // Restoring through the setter runs updateLights again if the lights were on.
        isLightsOn = lightsOn
        return bounds
    }

    override fun onShow() {
        super.onShow()
        applySkins()
    }

    /**
     * Sets every slot in lightSlots to attachment1 while lit, otherwise to attachment2.
     */
    fun updateLights() {
        val slots = lightSlots
        // figure out intended attachments
        val attachment1 = "Light_2/light_line"
        val attachment2 = ""
        for (slot in slots) {
            spineObject.setAttachment(slot, if (isLightsOn) attachment1 else attachment2)
        }
    }

    /**
     * A reference equal to the held skin is ignored. Otherwise the old composite is destroyed
     * first. Passing null just releases the current skin.
     */
    fun applySkin(skin: CppSpineCompositeSkin?) {
        if (compositeSkin == skin) return
        compositeSkin?.destroy()
        compositeSkin = skin
    }

    override fun doDispose() {
        super.doDispose()

        // Releases the owned composite skin after base disposal.
        applySkin(null)
    }

    /**
     * A completed drive, or any other script that finished without being cancelled, schedules
     * another wait.
     */
    override fun doScriptFinish(script: Script) {
        if (script.isCancelled) return
        startScript()
    }

    /**
     * Starts waiting for the next drive
     */
    fun start() {
        // Entry point to the cycle; it does nothing once the tractor is disposed.
        if (isDisposed) return

        startScript()
    }

    private fun startScript() {
        if (isDisposed) return

        // Waits a random time from the tractor's own generator, within 240000 to 900000.
        val item = ScriptRun(random.nextLong(waitRange))

        item.setTicker(landscapeView.getLandscape().ticker)
        // When the wait ends, waitListener calls restart, which leads to checkAndStart.
        item.onFinishSignal.add(waitListener)
        runScript(item)
    }

    /**
     * Waits again while the horse is busy, otherwise starts driving once loaded
     */
    private fun checkAndStart() {
        // In preview mode or after disposal, no script is started, so the cycle ends here.
        if (isDisposed || Config.isPreview) return

        // While the horse's script is running, this schedules another full random wait instead of
        // driving.
        if (village.horse.isScriptRunning()) {
            startScript()
            return
        }

        // whenLoaded passes the loaded actor, and startTractorScript receives it as actor.
        whenLoaded {
            startTractorScript(this, it)
        }
    }

    // Runs when the waiting script finishes
    private val waitListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(value: Script.ScriptEvent) {
            val script = value.script
            // A cancelled wait ends the cycle without restarting.
            if (script.isCancelled) return

            restart(this@Tractor)
        }
    }

    /**
     * checkNotNull throws if any named skin is missing. A season id of winter picks snow dirt, and
     * any other id picks summer dirt. The skeleton gets the skin before ownership passes to
     * applySkin.
     */
    private fun applySkins() {
        val skeleton = spineObject.getSkeleton()
        val skin = CppSpineCompositeSkin("current")
        skin.addSkin(checkNotNull(skeleton.findSkin("tractor/blue")))
        skin.addSkin(checkNotNull(skeleton.findSkin(humanSkin)))
        if (landscape.getContext().season.id == "winter") {
            skin.addSkin(checkNotNull(skeleton.findSkin("dirt/snow")))
        } else {
            skin.addSkin(checkNotNull(skeleton.findSkin("dirt/summer")))
        }
        skeleton.setSkin(skin)
        applySkin(skin)
    }

    override fun getBaseAnimation(): String = animationName

    companion object {
        /**
         * Both bounds are inclusive when passed to nextLong.
         */
        private val waitRange = LongRange(240000L, 900000L)
        /**
         * Index 1, lights, is played on track 1 by the drive script.
         */
        val animationNames = arrayOf<String>("default", "lights")
        /**
         * These slots are switched by updateLights and tinted by the drive script.
         */
        val lightSlots = arrayOf<String>("light_line2", "light_line")

        private fun lookupVillage(tractor: Tractor): VillageLifePart {
            val landscape = tractor.landscapeView.getLandscape()
            return (landscape as VillageLandscape).life
        }


        private fun createRandom(): Random {
            // Seeded from the platform so each tractor gets its own sequence.
            return Random(Platform.getRandomSeed())
        }


        private fun startTractorScript(tractor: Tractor, actor: IxriTix) {
            val script = TractorDriveScript(tractor)
            // Picks direction 1 or 2 with equal chance, using the shared Kotlin Random rather than
            // the tractor's own.
            tractor.setDirection(if (Random.nextFloat() < 0.5f) 1 else 2)

            tractor.runScript(script)
        }

        private fun restart(tractor: Tractor) {
            tractor.checkAndStart()
        }
    }
}
