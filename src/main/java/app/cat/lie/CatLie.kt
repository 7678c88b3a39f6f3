/*
 * Moves the cat into the lying pose at 0.8 animation speed and, on each loop, plays a random idle
 * animation from CatScript.lieIdleAnimations.
 */
package app.cat.lie

import app.character.CharacterScript
import app.street.animal.CatActor
import app.street.animal.CatScript
import app.util.MathUtil
import poses.Pose

class CatLie(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.8f)
        setPoseTransition(cat.createPoseAction(Pose.LIE))
    }

    override fun onLoop() {
        playAnimation(MathUtil.randomItem(CatScript.lieIdleAnimations))
    }

}
