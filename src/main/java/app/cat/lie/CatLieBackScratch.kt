/*
 * Moves the cat into the back-lying pose and plays the asking-scratch animation again on every
 * loop.
 */
package app.cat.lie

import app.character.CharacterScript
import app.street.animal.CatActor
import poses.Pose

class CatLieBackScratch(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setPoseTransition(cat.createPoseAction(Pose.LIE_BACK))
    }

    override fun onLoop() {
        playAnimation("lie/back/asking_scratch")
    }

}
