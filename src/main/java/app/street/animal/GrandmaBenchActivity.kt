/*
 * Bench activity that walks the cat to its target in two steps and hands it to YawnIdleBehavior.
 * It can run only while "grandma_bench" is in the cat script's queue.
 */
package app.street.animal

import app.character.WalkPlan
import app.ixritix.IxriTix
import poses.AnimalAtLevel
import scripting.Script
import spots.PoseType

class GrandmaBenchActivity(private val script: CatScript): AnimalAtLevel(PoseType.SpotType.BENCH) {

    init {
        targetId = 34
        offsetY = 40f
        slots = arrayOf(0f, 97.5f)
        fixedSide = 1
        steps = arrayOf(WalkPlan.Step(1), WalkPlan.Step(3))
        paused = true
        visible = true
    }

    override fun canRun(): Boolean {
        return script.scriptQueue.contains("grandma_bench")
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return YawnIdleBehavior(ixriTix)
    }
}
