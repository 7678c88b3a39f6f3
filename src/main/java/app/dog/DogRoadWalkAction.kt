package app.dog

import app.character.ActivityResult
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.WalkPlan
import spots.PoseType
import app.scene.DogStickScene
import app.ixritix.IxriTix
import util.DirectionUtil
import events.EffectUtil
import kotlin.math.abs
import poses.GoTargetAction
import rs.core.p

class DogRoadWalkAction : DogScript2, EffectUtil.EventListener {

    private var nextAction: WalkPlan? = null

    constructor(actor: IxriTix) : super(actor)

    override fun rejectActivity(activity: String): ActivityResult {
        val mainScript = script
        // Only this activity, and only while on the road, is taken over; anything else returns
        // PASS to other handlers.
        if (activity == "play_dog_grandpa" && ixriTix.spot === PoseType.SpotType.ROAD) {
            // Cast assumes the active interaction is a DogStickScene whenever this activity
            // arrives; any other type throws.
            val stickScene = gameContext.interactionManager.currentInteraction as DogStickScene
            (mainScript as? ActorScript)?.stopScript()
            ixriTix.setQueuedActivity(activity)
            runScriptWithDone(
                GoTargetAction(animal, stickScene.StickTarget()),
                { ixriTix.clearActivity() }
            )
            return ActivityResult.ACCEPT
        }
        return ActivityResult.PASS
    }

    fun setNextAction(action: WalkPlan) {
        nextAction = action
    }

    fun refreshStance() {
        // Any of these flags puts the dog on the bench, overriding the spot of its current
        // navigation point.
        animal.spot = if (scriptQueue.hasFlag("music_play") ||
            scriptQueue.hasFlag("grandpa_bench") ||
            scriptQueue.hasFlag("grandma_bench")
        ) {
            PoseType.SpotType.BENCH
        } else {
            navigation.currentPoint().convert().spotType
        }

        direction2 = if (currentTrack().isReady()) {
            1
        } else {
            2
        }

        enterScene()
    }

    override fun onStart() {
        // Startup fails unless the view scale matches this exact value within 1e-6.
        check(abs(actorView.scale - 0.09374999f) < 1e-06f) {
            "Check failed."
        }
        // Road events are only handled while inactive; onDeactivate subscribes again.
        scriptQueue.unsubscribe("beware_road", this)

        if (scriptQueue.hasFlag("dog_fetch")) {
            animal.spot = PoseType.SpotType.ROAD
            actorView.worldZ = spotLayout.depth()
            // Offsets from the lane X by half the view width, on the side given by direction3.
            actorView.screenX = gameContext.getLaneX(1) -
                DirectionUtil.scaleFor(direction3) * actorView.screenWidth / 2f
            direction2 = 2
            val fetchEvent = scriptQueue.getEvent("dog_fetch") ?: throw IllegalStateException("Required value was null.")
            val fetchScene = DogFetchScene(ixriTix)
            fetchScene.setFlags(r3.y_2.d(fetchEvent.value()))
            runScript(fetchScene)
        } else {
            stopMovement()
            // With no plan set, the dog keeps its place after stopping.
            nextAction?.let { action ->
                animal.spot = action.state2
                val position = action.resolvePositionAndSide(this)
                actorView.setWorldPositionXZ(position.first)
                actorView.direction = position.second.toInt()
                if (action is ActorBehavior) {
                    addScript(action.createDrawTask(animal))
                }
            }
        }
    }

    override fun onTick() {
        val current = currentBehavior()
        if (current != null && current.isEnabled) {
            addScript(GoTargetAction(animal, current))
        } else {
            approachGateOrTarget()
        }
    }

    fun handleEvent(event: EffectUtil.Event) {
        if (debugLogging || actor.isLogEnabled) {
            p("===" + actorView.name + ".onEvent(" + event.name + ")")
        }
        when (event.name) {
            "dog_fetch_start" -> runScript(DogFetchScene(ixriTix))
            "beware_road" -> checkArrival()
        }
    }

    override fun onDeactivate() {
        scriptQueue.subscribe("beware_road", this)
    }

    override fun onEvent(obj: Any) {
        handleEvent(obj as EffectUtil.Event)
    }
}
