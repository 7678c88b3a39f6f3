package app.dog

import app.character.ActivityResult
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.WalkPlan
import spots.PoseType
import app.scene.DogStickScene
import app.ixritix.IxriTix
import util.DirectionUtil
import events.EventQueue
import kotlin.math.abs
import poses.GoTargetAction
import rs.core.log
import app.navigation.NavigationModule
import geom.Vector2
import scripting.Script

class DogRoadWalkAction : DogBehavior, EventQueue.EventListener {

    private var nextAction: WalkPlan? = null

    constructor(actor: IxriTix) : super(actor)

    override fun rejectActivity(activity: String): ActivityResult {
        val mainScript = actor.script
        // Only this activity, and only while on the road, is taken over; anything else returns
        // PASS to other handlers.
        if (activity == "play_dog_grandpa" && animal.spot === PoseType.SpotType.ROAD) {
            // Cast assumes the active interaction is a DogStickScene whenever this activity
            // arrives; any other type throws. The life part hands the scene to grandpa's actor
            // (attachScript) before the dog is asked.
            val stickScene = gameContext.grandpa.headTarget as DogStickScene
            (mainScript as? ActorScript)?.stopScript()
            actor.queuedActivity = activity
            runScriptWithDone(
                GoTargetAction(animal, stickScene.DogPlayTrigger()),
                { actor.clearActivity() }
            )
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    /** Runs [s] as the dog's script in place of this one; [done] runs when it ends. */
    private fun runScriptWithDone(s: Script, done: () -> Unit) {
        s.onFinish { done() }
        actor.runScript(s)
    }

    /** The dog's current navigation point: where it stands (x, depth). */
    private fun NavigationModule.currentPoint() = Vector2(actor.worldX, actor.worldZ)

    /** The level whose depth line is nearest to this point. */
    private fun Vector2.nearestLevel(): PoseType = PoseType.SpotType.entries
        .filter { it != PoseType.SpotType.UNDEF }
        .map { navigation.getLayout(it) }
        .minBy { abs(it.z - y) }

    /** The dog's current animation: the entry on track 0, the empty one before its first clip. */
    private fun currentTrack() = spineObject.state.getCurrent(0) ?: spineObject.state.setEmptyAnimation(0, 0f)

    fun setNextAction(action: WalkPlan) {
        nextAction = action
    }

    fun refreshStance() {
        // Any of these flags puts the dog on the bench, overriding the spot of its current
        // navigation point.
        animal.spot = if (scriptQueue.contains("music_play") ||
            scriptQueue.contains("grandpa_bench") ||
            scriptQueue.contains("grandma_bench")
        ) {
            PoseType.SpotType.BENCH
        } else {
            navigation.currentPoint().nearestLevel().spotType
        }

        direction = if (currentTrack().isComplete()) {
            1
        } else {
            2
        }

        // The dog enters the scene from beyond the viewport edge behind it and runs in; its spot
        // and direction are set above.
        startEntering()
    }

    override fun onStart() {
        // Startup fails unless the view scale matches this exact value within 1e-6.
        check(abs(actor.scale - 0.09374999f) < 1e-06f) {
            "Check failed."
        }
        // Road events are only handled while inactive; onDeactivate subscribes again.
        scriptQueue.unsubscribe("beware_road", this)

        if (scriptQueue.contains("dog_fetch")) {
            animal.spot = PoseType.SpotType.ROAD
            actor.worldZ = animalSpotLayout.z
            // Offsets from the lane X by half the view width, on the side given by direction3.
            actor.screenX = gameContext.getViewportEdgeX(1) -
                DirectionUtil.sign(direction) * actor.screenWidth / 2f
            direction = 2
            val fetchEvent = scriptQueue.getEvent("dog_fetch") ?: throw IllegalStateException("Required value was null.")
            val fetchScene = DogFetchBehavior(dogActor)
            fetchScene.flags = fetchEvent.value.toUInt()
            attachScript(fetchScene)
        } else {
            stopMovement()
            // With no plan set, the dog keeps its place after stopping.
            nextAction?.let { action ->
                animal.spot = action.state
                val position = action.resolvePositionAndSide(this)
                actor.setWorldPositionXZ(position.first)
                actor.direction = position.second.toInt()
                if (action is ActorBehavior) {
                    enqueueScript(action.createDrawTask(animal))
                }
            }
        }
    }

    override fun onTick() {
        // The dog has walked out of the view (ExitBehavior hid it): the walk ends, and the delay
        // timer brings the dog in again.
        if (!actor.isVisible) return enqueueStop()
        val current = currentBehavior()
        if (current != null && current.isEnabled) {
            enqueueScript(GoTargetAction(animal, current))
        } else {
            approachGateOrTarget()
        }
    }

    fun handleEvent(event: EventQueue.Event) {
        if (debugLogging || actor.isDebug) {
            log("===" + actor.name + ".onEvent(" + event.name + ")")
        }
        when (event.name) {
            "dog_fetch_start" -> attachScript(DogFetchBehavior(dogActor))
            "beware_road" -> fleeIfOnTrack()
        }
    }

    override fun onDeactivate() {
        scriptQueue.subscribe("beware_road", this)
    }

    override fun onEvent(obj: Any) {
        handleEvent(obj as EventQueue.Event)
    }
}
