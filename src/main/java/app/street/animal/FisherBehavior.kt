/*
 * Runs a cat that sits and fishes. onEnter seats and arms it, and each onExitCleanup then returns
 * it to idle, starts a steal-and-eat sequence, requests an interaction, or sits for a second.
 * Events from scriptQueue are handled only while armed is true and fishing is false. So responses
 * and fishing_success are ignored during the steal sequence. The fishing flag and lastFishingTime
 * are changed by queued callbacks, so they change when the queue reaches them, not when the
 * sequence is built.
 */
package app.street.animal

import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.character.ActorScript
import app.scene.FishingCatScenario
import app.ixritix.IxriTix
import util.DirectionUtil
import events.EventQueue
import poses.AnimalBehavior
import poses.Pose
import app.random.RandomSource
import rs.core.info
import time.Clock

class FisherBehavior(
    actor: IxriTix
) : CatScript(actor), EventQueue.EventListener {
    /**
     * Set by a callback queued after the sit pose in onEnter, so events that arrive before the cat
     * has sat are dropped.
     */
    private var armed = false
    private var fishing = false
    private var pendingInteraction: ActorScript? = null
    /**
     * Reset to 0 before each request; only a value of 1 from an interaction_response starts the
     * scenario.
     */
    private var interactionResult: Int = 0

    private fun returnToIdle() {
        scriptQueue.unsubscribe(this)
        assumePose(Pose.STAND)
        enqueueCommand(FinishBehavior())
    }

    /**
     * Queued steps run in order. The first callback marks fishing and stamps lastFishingTime,
     * which restarts the 60-second gate in onExitCleanup. Three blendless animations follow. The
     * second callback then restores direction and the standing pose and clears fishing.
     */
    private fun startFishingSequence() {
        enqueueCallback { script ->
            fishing = true
            gameContext.cat.lastFishingTime = Clock.now()
        }
        addPlayAnimationBlendless("scene/fisher/to_bucket")
        addPlayAnimationBlendless("scene/fisher/fishing_steal")
        addPlayAnimationBlendless("scene/fisher/eat_fish")
        enqueueCallback { script ->
            direction = DirectionUtil.toDirection(direction)
            cat.pose = Pose.STAND
            fishing = false
        }

        val idleScript = CatIdleScript(cat)
        idleScript.enabled = false
        enqueueScript(idleScript)
        assumePose(Pose.STAND)
        val turnCommand = TurnAction(direction)
        turnCommand.setTurnInPlace(true)
        enqueueCommand(turnCommand)
        assumePose(Pose.SIT)
    }

    private fun tryInteraction(): Boolean {
        interactionResult = 0
        val event = EventQueue.Event("interaction_request", this, flags)
        // The result is read right after post returns, so only a response that reaches handleEvent
        // during this call is seen.
        scriptQueue.post(event)
        if (interactionResult == 1) {
            val interaction = checkNotNull(pendingInteraction)
            addPlayAnimationBlendless("scene/fisher/to_bucket")
            enqueueCallback { script ->
                currentCommand = FishingCatScenario(this, interaction)
            }
            return true
        }
        return false
    }

    fun handleEvent(event: EventQueue.Event) {
        if (armed && !fishing) {
            when (event.name) {
                "interaction_response" -> {
                    interactionResult = event.value
                    pendingInteraction = event.script
                }

                "fishing_success" -> {
                    info("cat, event: " + event.name)
                    // Clears every queued command, including any unfinished fishing steps, before
                    // the success animation starts with finishOnEnd set.
                    commandQueue.cancelAll()
                    val action = PlayAnimationAction("scene/fisher/fishing_success")
                    action.finishOnEnd = true
                    commandQueue.startCommand(action)
                }
            }
        }
    }

    override fun onStart() {
        cat.pose = Pose.STAND
    }

    override fun onStop() {
        scriptQueue.unsubscribe(this)
        super.onStop()
    }

    override fun onEvent(event: Any) {
        handleEvent(event as EventQueue.Event)
    }

    override fun subscribeEvents() {
        scriptQueue.subscribe("interaction_response", this)
        scriptQueue.subscribe("fishing", this)
        scriptQueue.subscribe("fishing_success", this)
    }

    override fun onEnter() {
        assumePose(Pose.SIT)
        enqueueCallback {
            armed = true
        }
    }

    override fun onExitCleanup() {
        when {
            !scriptQueue.contains("fishing") -> {
                returnToIdle()
            }

            // Example: with fishing_sleep queued and lastFishingTime 70000 ms ago, 70000 > 60000,
            // so a 0.5 coin flip picks interaction or fishing. At 50000 ms the else branch sits
            // for 1000 ms.
            scriptQueue.contains("fishing_sleep")
                    && (Clock.now() - gameContext.cat.lastFishingTime) > 60000L -> {
                if (RandomSource.nextFloat() < 0.5f) {
                    tryInteraction()
                } else {
                    startFishingSequence()
                }
            }

            else -> {
                enqueuePlayAnimation("sit/default")
                enqueueDelay(1000L)
            }
        }
    }
}
