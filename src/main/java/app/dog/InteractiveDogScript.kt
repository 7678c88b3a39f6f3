/*
 * Runs the dog's stay beside one human at a bench: on entry it sits, lies down and waits 0–4
 * seconds. On each exit cleanup it either stands up and finishes once elapsed reaches 30, or asks
 * for a petting scene. tryInteract posts "interaction_request" and reads response right after
 * post, so only an "interaction_response" delivered while post runs can start the PettingLieScene.
 * Failing that, it waits 10–19 seconds before trying again.
 */
package app.dog

import app.action.DelayCommand
import app.action.FinishBehavior
import app.character.ActorScript
import app.character.Character
import app.scene.PettingLieScene
import app.ixritix.IxriTix
import events.EventQueue
import time.Clock

class InteractiveDogScript(val human: Character, actor: IxriTix)
    : DogBehavior(actor), EventQueue.EventListener
{
    // Reset to 0 before each request; only a value of 1 starts the petting scene, with responder
    // as its partner.
    private var response = 0
    private var responder: ActorScript? = null

    private fun scheduleNextIdle() {
        enqueueCommand(
            DelayCommand(
                1000 * random.nextInt(
                    10,
                    20
                )
            )
        )
    }

    private fun tryInteract(): Boolean {
        response = 0
        val requestEvent = EventQueue.Event(
            "interaction_request", this, flags
        )
        scriptQueue.post(
            requestEvent
        )
        if (response == 1) {
            val sender = checkNotNull(responder)
            currentCommand = PettingLieScene(
                this, sender, human
            )
        }
        // True whenever currentCommand is non-null, including a command set before this call.
        return currentCommand != null
    }

    fun onInteractionResponse(
        event: EventQueue.Event
    ) {
        landscapeView.getRenderer()
            .getThreadController()
            .checkThread()
        // Events with any other name leave response and responder unchanged.
        if (event.name == "interaction_response") {
            response = event.value
            responder = event.script
        }
    }

    override fun onActivate() {
        // This stamp is what findBenchActivity measures its random 10–99 second wait from.
        dogActor.timeMs = Clock.now()
    }

    override fun registerListeners() {
        scriptQueue.subscribe(
            "interaction_response",
            this)

    }

    // Any object that is not an EventQueue.Event makes this cast throw.
    override fun onEvent(o: Any) {
        onInteractionResponse(o as EventQueue.Event)
    }

    override fun unregisterListeners() {
        scriptQueue.unsubscribe(
            "interaction_response",
            this)
    }

    override fun onEnter() {
        enqueuePlayAnimation("sit/start")
        enqueuePlayAnimation("lie/sit_to_default")
        // nextInt(0, 5) gives 0 to 4, so the pause is 0 to 4000.
        enqueueDelay(random.nextInt(0, 5) * 1000L)
    }

    override fun onAiExtracted() {
        scheduleNextIdle()
    }

    override fun onExitCleanup() {
        if (elapsed >= 30f) {
            // times up
            enqueuePlayAnimation("lie/default_to_sit")
            enqueuePlayAnimation("sit/end")
            enqueueCommand(FinishBehavior())
        } else {
            val interacting = tryInteract()
            if (!interacting) scheduleNextIdle()
        }
    }
}
