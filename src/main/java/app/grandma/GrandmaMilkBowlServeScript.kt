/*
 * Grandma comes out of the door to put out or take in the milk bowl, depending on mode. doStart
 * asserts that the shared MilkState is not busy, marks it busy and resets it, then queues the door
 * wait, spawn, bowl animation and finish. BowlAnimation plays "bowl_milk/" plus mode with the
 * matching door animation. It reacts to spine events: "on" during take_out shows the milk and
 * posts a sticky "milk_bowl" event, and "off" during take_in hides it and removes that event.
 * cleanup releases the busy flag.
 */
package app.grandma

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.WaitDoorBehavior
import app.behavior.ScriptHuman
import app.character.MilkState
import app.character.VillageLandscape
import app.ixritix.IxriTix
import events.EventQueue
import rs.core.log

class GrandmaMilkBowlServeScript(val mode: String, actor: Grandma): GrandmaBehavior("grandma_milk_bowl_serve", actor) {

    private fun getMilkBowlState(): MilkState {
        return gameContext.milkState
    }

    override fun cleanup() {
        log("ScriptGrandmaMilkBowlServe.doFinish()")
        // Releasing the flag lets the next serve script pass the check in doStart.
        getMilkBowlState().isBusy = false
    }

    override fun doStart() {
        // Throws IllegalStateException if another serve is still running.
        check(!getMilkBowlState().isBusy)

        getMilkBowlState().isBusy = true
        log("ScriptGrandmaMilkBowlServe.doStart()")
        getMilkBowlState().reset()

        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(SpawnAction())
        enqueueCommand(BowlAnimation())
        enqueueCommand(FinishBehavior())
    }

    override fun onExitCleanup() {
    }

    inner class BowlAnimation(): ActorCommand() {

        override fun describe() = animName

        override fun update(dt: Float) {
            val actor = this@GrandmaMilkBowlServeScript.actor
            val trackEntry = this@GrandmaMilkBowlServeScript.actor.mainTrackEntry
            // Fraction of the current loop; for example, 3 of 5 gives 0.6.
            var progress = trackEntry.getTrackTime() / trackEntry.getTrackDuration() % 1f

            // She is drawn at the front pseudo-Z only inside a window of the animation: 0.6 to 0.8
            // for take_out, 0.4 to 0.8 otherwise. For example, take_in at 0.5 sets the front value
            // and at 0.85 resets it to NaN. Each is set only when it changes.
            if (progress > (if (mode == "take_out") 0.6f else 0.4f) && progress < 0.8) {
                if (actor.getPseudoZ().isNaN()) {
                    actor.setPseudoZ(VillageLandscape.FRONT_PSEUDO_Z)
                }
            } else {
                if (!actor.getPseudoZ().isNaN()) actor.setPseudoZ(Float.NaN)
            }
        }

        override fun start() {
            val actor = this@GrandmaMilkBowlServeScript.actor
            // Placed at world X 0, one unit in front of the base Z, and made visible before the
            // animation starts.
            direction = 2
            actor.setWorldX(0f)
            actor.setWorldZ(VillageLandscape.BASE_Z + 1f)
            actor.setVisible(true)
            // A null track entry throws, since the listener below must be attached.
            val te = trackManager.play(0, "bowl_milk/" + mode, false, false) ?: throw IllegalStateException("Required value was null.")
            // 3 marks the animation's completion, 5 a spine event
            te.setListener { _, type, _, eventName ->
                when (type) {
                    3 -> {
                        // Completion ends this command, so FinishBehavior runs next.
                        this.complete()
                    }
                    5 -> {
                        when (eventName) {
                            "on" -> {
                                if (mode == "take_out") {
                                    gameContext.milkState.show()
                                    // The sticky event tells the cat that a bowl stands out;
                                    // taking it in removes the event.
                                    scriptQueue.post(EventQueue.Event("milk_bowl", this@GrandmaMilkBowlServeScript, isSticky = true))
                                }
                            }
                            "off" -> {
                                if (mode == "take_in") {
                                    // On take_in she sets her own milk attachment as the bowl's
                                    // milk is hidden and the sticky event removed.
                                    this@GrandmaMilkBowlServeScript.actor.spineObject.setAttachment("milk", "milk")
                                    gameContext.milkState.hide()
                                    scriptQueue.remove("milk_bowl")
                                }
                            }
                        }
                    }
                }
            }
            // The door plays the grandma animation for this mode, then idle.
            gameContext.doorController.play("grandma/" + mode, speedScale)
            gameContext.doorController.play("idle", speedScale, true)
        }

        /**
         * Used only by describe, for example "home_milk_bowl_take_out".
         */
        private val animName = "home_milk_bowl_" + this@GrandmaMilkBowlServeScript.mode
    }

    companion object
}
