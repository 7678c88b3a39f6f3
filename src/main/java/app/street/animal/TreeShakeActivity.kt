/*
 * Tree activity that walks the cat to its target in two steps and hands it to TreeShakeScript.
 * canRun always passes, while CatScript.createPlan gates it by queue, a random roll and facing.
 */
package app.street.animal

import app.character.WalkPlan
import app.ixritix.IxriTix
import poses.AnimalAtLevel
import scripting.Script
import spots.PoseType

class TreeShakeActivity(private val script: CatScript) : AnimalAtLevel(PoseType.SpotType.TREE) {

    init {
        targetId = 8
        offsetY = -1f
        slots = arrayOf(-132f, -10f)
        steps = arrayOf(WalkPlan.Step(1, 2), WalkPlan.Step(2, 1))
        paused = true
        visible = true
    }

    override fun canRun(): Boolean {
        return true
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return TreeShakeScript(ixriTix)
    }
}
