/*
 * Moves the cat into the lying pose at 0.8 animation speed, then on each loop hands over to CatLie
 * or CatLieBackScratch, with weights of 0.5 and 0.2.
 */
package app.cat.lie

import app.character.CharacterScript
import app.street.animal.CatActor
import app.util.MathUtil
import poses.Pose

class CatLieRandom(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.8f)
        setPoseTransition(cat.createPoseAction(Pose.LIE))
    }

    override fun onLoop() {
        // Runs one of the follow-up scripts, chosen by weight
        MathUtil.runWeighted(arrayOf(
            0.5f to { runScript(CatLie(cat)) },
            0.2f to { runScript(CatLieBackScratch(cat)) },
        ))
    }

}
