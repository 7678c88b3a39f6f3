/*
 * Sets 0.8 animation speed without changing the pose, then on each loop hands over to plain
 * sitting, front licking or back licking, with weights of 0.5, 0.1 and 0.1.
 */
package app.cat.sit

import app.character.CharacterScript
import app.street.animal.CatActor
import app.util.MathUtil

class CatSitRandom(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.8f)
    }

    override fun onLoop() {
        // Runs one of the follow-up scripts, chosen by weight
        MathUtil.runWeighted(arrayOf(
            0.5f to { runScript(CatSit(cat)) },
            0.1f to { runScript(CatSitLickFront(cat)) },
            0.1f to { runScript(CatSitLickBack(cat)) }
        ))
    }

}
