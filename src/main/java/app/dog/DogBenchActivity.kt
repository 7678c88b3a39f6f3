/*
 * A bench plan tied to one human. It can run only while that human's event waits in the dog
 * script's scriptQueue, and its task is an InteractiveDogScript for the same human.
 */
package app.dog

import app.character.Character
import app.character.WalkPlan
import app.ixritix.IxriTix
import events.HumanEvents
import poses.AnimalAtLevel
import scripting.Script
import seats.SeatHeights
import spots.PoseType.SpotType

class DogBenchActivity(private val human: Character, private val script: DogBehavior) :
    AnimalAtLevel(SpotType.BENCH) {
    init {
        targetId = 34
        offsetY = 50f
        // The second slot is 18 above the human's default seat height, so a seat of 30 gives 48.
        slots = arrayOf(0f, computeSeatHeight(human))
        fixedSide = 1
        steps = arrayOf(
            WalkPlan.Step(1)
        )
        paused = true
        visible = true
    }

    override fun canRun(): Boolean {
        val event = HumanEvents.eventOf(human)
        return script.scriptQueue.contains(event)
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return InteractiveDogScript(human, ixriTix)
    }

    private fun computeSeatHeight(human: Character): Float {
        return 18 + SeatHeights.DEFAULT.seats.getValue(human)
    }
}
