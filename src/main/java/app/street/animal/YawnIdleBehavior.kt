/*
 * Keeps a cat idling until elapsed reaches 60. On each onExitCleanup it first asks for a pet
 * interaction, and if none starts it queues a yawn and a random delay. Requests are posted on
 * scriptQueue, and handleInteractionResponse stores the answer that tryStartInteraction reads
 * right after posting. attachCat and detachCat move the actor's skeleton into and out of the
 * grandma's "cat" slot and toggle the actor's visibility to match.
 */
package app.street.animal

import app.action.DelayCommand
import app.character.ActorScript
import app.scene.CatPetScenario
import app.ixritix.IxriTix
import events.EventQueue
import geom.Vector2
import time.Clock

class YawnIdleBehavior(
    actor: IxriTix
) : CatScript(actor), EventQueue.EventListener {
    private var pendingInteraction: ActorScript? = null
    private var interactionResult: Int = 0

    private fun scheduleYawn() {
        // The number drawn is turned into milliseconds; for example, 4 gives a 4000 ms delay.
        enqueueCommand(DelayCommand((random.nextInt(2, 11) * 1000L).toInt()))
    }

    private fun getSkeletonHost() = gameContext.grandma

    private fun tryStartInteraction(): Boolean {
        interactionResult = 0
        val event = EventQueue.Event("interaction_request", this, flags)
        scriptQueue.post(event)
        if (interactionResult == 1) {
            currentCommand = CatPetScenario(this, checkNotNull(pendingInteraction))
        }
        // Returns true whenever some command is current, including one that was already set before
        // this call.
        return currentCommand != null
    }

    fun attachCat() {
        val skeletonHost = getSkeletonHost()
        // Example: a view scale of 2 over a host screenScale of 1 gives scale 2. The offset is
        // then (135 + 10, 90 + 28) × 2 = (290, 236).
        val scale = landscapeView.context.scale / skeletonHost.screenScale
        val attachOffset = Vector2(
            (attachPose.data[0] + 10.0f) * scale,
            (attachPose.data[1] + 28.0f) * scale
        )
        skeletonHost.spineObject.attachSkeletonToSlot(
            "cat",
            "cat",
            0.0f,
            -scale,
            0.0f,
            0.0f,
            0.0f,
            attachOffset.data[0],
            attachOffset.data[1],
            0.0f,
            true,
            actor.spineObject
        )
        // The actor stays hidden while its skeleton is drawn through the host's slot; detachCat
        // removes it from the slot and shows the actor again.
        actor.isVisible = false
    }

    fun detachCat() {
        val skeletonHost = getSkeletonHost()
        skeletonHost.spineObject.removeSkeletonFromSlot("cat")
        actor.isVisible = true
    }

    val isCatHidden get() = !actor.isVisible

    fun handleInteractionResponse(event: EventQueue.Event) {
        // Invalidation happens for every delivered event, not only for interaction_response.
        landscapeView.landscape.invalidate()
        if (event.name == "interaction_response") {
            interactionResult = event.value
            pendingInteraction = event.script
        }
    }

    override fun onStart() {
        gameContext.cat.lastBenchVisitTime = Clock.now()
    }

    override fun onStop() {
        scriptQueue.unsubscribe("interaction_response", this)
        super.onStop()
    }

    override fun onEvent(event: Any) {
        handleInteractionResponse(event as EventQueue.Event)
    }

    override fun subscribeEvents() {
        scriptQueue.subscribe("interaction_response", this)
    }

    override fun onAiExtracted() {
        if (isRunning) {
            finish()
        }
    }

    override fun onExitCleanup() {
        // Once elapsed reaches 60, the behavior finishes without asking for an interaction or
        // yawning again.
        if (elapsed >= 60f) {
            if (isRunning) {
                finish()
            }
            return
        }
        if (!tryStartInteraction()) {
            enqueuePlayAnimation("idle/yawns_in_profile")
            scheduleYawn()
        }
    }

    companion object {
        private val attachPose = Vector2(135.0f, 90.0f)
        /** How far the cat is shifted on screen while it sits in the host's slot. */
        val catOffset = Vector2(270.0f, 0.0f)
    }
}
