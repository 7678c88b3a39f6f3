/*
 * Bench activity that walks the cat to the milk bowl in three steps and hands it to
 * DrinkMilkScript.
 */
package app.street.animal

import app.character.MilkState
import app.character.WalkPlan
import app.ixritix.IxriTix
import poses.AnimalAtLevel
import scripting.Script
import spots.PoseType

class MilkBowlActivity(private val script: CatScript) : AnimalAtLevel(PoseType.SpotType.BENCH) {

    private val milk: MilkState
        get() = script.gameContext.milkState

    init {
        targetId = 2
        // Same offset DrinkMilkScript adds to worldZ, so the walk ends at the drinking height.
        offsetY = MilkState.defaultOffset()
        slots = arrayOf(2f, 78f)
        steps = arrayOf(WalkPlan.Step(1), WalkPlan.Step(2), WalkPlan.Step(3, 2))
        paused = true
        visible = true
        paused = true
    }

    override fun canRun(): Boolean {
        // DrinkMilkScript sets isInUse on entry and clears it in doFinish, so only one cat drinks
        // at a time.
        return milk.isReady && !milk.isInUse
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return DrinkMilkScript(ixriTix)
    }
}
