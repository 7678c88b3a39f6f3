package app.street.animal

import app.action.ActorCommand
import app.character.ActivityResult
import app.character.ActorScript
import app.character.CharacterScript
import poses.Animal
import poses.AnimalBehavior
import poses.Pose
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.spine.SpineObject
import scripting.Script
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The village cat: its spine skeleton, pose changes and the scripts it runs. After its delay timer
 * it enters the scene and runs its destination script, which walks it from activity to activity.
 */
class CatActor(view: LandscapeView, body: DisplayObject) : Animal(view, body) {
    /**
     * When the cat last came to grandma's bench; the next visit waits 10 to 99 seconds from it.
     */
    var lastBenchVisitTime = 0L
    /**
     * When the cat last left the milk bowl; an empty bowl is visited again 30 to 59 seconds later.
     */
    var lastBowlVisitTime = 0L
    var lastFishingTime = 0L

    private val catScript: ActorScript?
        get() = script as? ActorScript

    init {
        setName("cat")
        skeletonName = "cat"
        atlasName = "cat"
        atlasPages = arrayOf("cat.skel")
        animationOverride = "walk/0"
        // The cat starts facing direction 2; a destination it is placed at sets its own direction.
        setDirection(2)
    }

    /**
     * Builds a new spine body from the view's renderer and the landscape's spine manager.
     */
    constructor(view: LandscapeView) : this(view, SpineObject(view.renderer, view.landscape.spineManager))

    /**
     * Only an explicit ACCEPT takes the request; with no script or any other result the request is
     * refused.
     */
    override fun acceptsRequest(request: String): Boolean {
        return catScript?.handleActivity(request) == ActivityResult.ACCEPT
    }

    override fun onTick(dt: Float) {
        // As the dog's walk: after its delay the cat comes in again from beyond the viewport edge.
        scheduleApproachScript()
    }

    override fun doScriptFinish(s: Script) {
        // The delay restarts only after a normal finish, not after a cancellation.
        if (!s.isCancelled) {
            resetDelayTimer()
        }
    }

    override fun createPoseAction(pose: Pose): ActorCommand {
        return CatChangePose(pose)
    }

    override fun createBehavior(): AnimalBehavior {
        return CatIdleScript(this)
    }

    /**
     * start() shows nothing yet; it only arms the delay timer.
     */
    fun start() {
        resetDelayTimer()
    }

    /**
     * The cat walks from where it stands to the activities its spot offers.
     */
    fun scheduleDestinationScript() {
        whenLoaded {
            runScript(CatDestinationScript(this))
        }
    }

    /**
     * The cat walks into the scene from beyond the viewport edge onto the spot it faces, then goes
     * on as in the destination script.
     */
    fun scheduleApproachScript() {
        whenLoaded {
            // enterScene must come before runScript, since onEnter reads the flag when the script
            // starts.
            val s = CatDestinationScript(this)
            s.enterScene()
            runScript(s)
        }
    }

    /** The idle attached by the running behaviour, such as the sit idle between grandma's plays. */
    fun getLinkedScript(): ActorScript? = currentScript as? CharacterScript
}
