/*
 * Base class for animal actors on IxriTix. It sets fixed movement tuning at construction. It
 * reaches the animal's spot layout through a chain of getters from the landscape down to the
 * navigation module. It overrides speed and phase handling so that walk/run blends ramp smoothly.
 * Subclasses supply pose commands and an optional follow-up behavior, which the AnimalBehavior
 * scripts ask for. computeStepLength only works while the running script is an AnimalBehavior.
 */
package poses

import app.action.ActorCommand
import app.character.ActorScript
import app.character.VillageLandscape
import app.character.VillageLifePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import app.navigation.NavigationModule
import spots.PoseType
import spots.PoseType.SpotType
import app.ixritix.IxriTix
import app.ixritix.IxriTix.InertiaMode
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject

abstract class Animal(view: LandscapeView, body: DisplayObject) : IxriTix(view, body) {
	override var currentScript: ActorScript? = null

    /**
     * Builds a SpineObject body from the view's renderer and spine manager.
     */
    constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.landscape.spineManager))

    var spot = SpotType.UNDEF
    /**
     * Current pose
     */
    var pose = Pose.STAND
        set(value) {
            if (field == value) return

            field = value
        }

    init {
        idleRange = 1f
        turnSpeed = 1f
        stopRange = 1f
        fadeDuration = 1f
    }

    /**
     * AnimalBehavior.assumePose calls this, and ChillBehavior calls assumePose(STAND), so any
     * animal that runs ChillBehavior must override it.
     */
    open fun createPoseAction(pose: Pose): ActorCommand = throw IllegalStateException("Poses aren't supported by this animal")

    open fun createBehavior() : AnimalBehavior? {
        return null
    }

    /**
     * Uses a smoothstep curve m = t²(3−2t) between walk speed (walkRange·walkScale) and runRange.
     * At splitTime 0.5, m = 0.25·2 = 0.5, giving the midpoint. run_walk runs the same curve in
     * reverse.
     */
    override fun computeSpeed(name: String, splitTime: Float): Float {
        val mid = walkRange*walkScale
        if (name == "run/walk_run") {
            val m = splitTime * splitTime * (3f - 2f * splitTime)
            return mid + (runRange-mid) * m
        } else if (name == "run/run_walk") {
            val m = splitTime * splitTime * (3f - 2f * splitTime)
            return runRange + (mid - runRange) * m
        } else {
            return super.computeSpeed(name, splitTime)
        }
    }

    val spotLayout: PoseType
        get() = geometry.getLayout(spot)

    val geometry: NavigationModule
        get() = villageState.navigation

    /**
     * The cast throws ClassCastException if the landscape is not a VillageLandscape, so every
     * getter above depends on it.
     */
    val villageState: VillageLifePart
            get() = village.life
    val village: VillageLandscape
            get() = landscape as VillageLandscape


    override fun resetPhase() {
        // Only the default clip of the current mode keeps its phase, so looping gaits resume in
        // step; every other clip restarts from phase 0.
        phase = if (trackNames[0] == defaultAnimation+"/default" || trackNames[0] == defaultAnimation+"/0") phase
            else 0
    }


    /**
     * Half the ground speed × clip duration × script speed factor × animPct. For example, 200
     * ground speed, a 1 s clip, factor 1 and animPct 0.5 give 100·1·0.5 = 50, or 67.5 with
     * INERTIA.
     */
    protected fun computeStepLength(animName: String, groundSpeed: Float, animPct: Float): Float {
        val script = script as? AnimalBehavior ?: return 0f

        val speed = groundSpeed * 0.5f
        val duration = spineObject.state.getAnimationDuration(animName)
        // A missing clip yields duration 0, which fails the check.
        val cycle = duration * script.getSpeedFactor(0, animName)
        check(cycle > 0.000001f) { "probably animation ${animName} not found" }
        var stepLength = speed * cycle * animPct

        when (script.movementController.inertiaMode) {
            InertiaMode.INERTIA -> stepLength *= 1.35f
            InertiaMode.NO_INERTIA -> {}
        }
        return stepLength
    }

}
