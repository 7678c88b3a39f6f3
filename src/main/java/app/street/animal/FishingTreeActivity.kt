/*
 * Tree activity that hands the cat to FisherBehavior. It can run only while "fishing" is in the
 * cat script's queue, and the season changes where the cat stands.
 */
package app.street.animal

import app.character.WalkPlan
import app.ixritix.IxriTix
import poses.AnimalAtLevel
import scripting.Script
import spots.PoseType

class FishingTreeActivity(private val script: CatScript) : AnimalAtLevel(PoseType.SpotType.TREE) {

    init {
        val s = script.villageLandscape.context.model.season.getId()
        targetId = 18
        // Season id "winter" selects a different height offset and slot pair. Every other season
        // uses the other values.
        offsetY = if(s == "winter") -42f else -10f
        slots = if(s == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        fixedSide = 2
        steps = arrayOf(WalkPlan.Step(1))
        paused = true
        visible = true
    }

    override fun canRun(): Boolean {
        return script.scriptQueue.contains("fishing")
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return FisherBehavior(ixriTix);
    }
}
