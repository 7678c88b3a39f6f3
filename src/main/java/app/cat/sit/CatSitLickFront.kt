/*
 * A front-licking bout in the sitting pose: the start animation plays on start, the loop animation
 * on each loop, and the end animation on end.
 */
package app.cat.sit

import app.character.CharacterScript
import app.street.animal.CatActor
import poses.Pose

class CatSitLickFront(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.8f)
        setPoseTransition(cat.createPoseAction(Pose.SIT))
        playAnimation("sit/lick_front_start")
    }

    override fun onEnd() {
        playAnimation("sit/lick_front_end")
    }

    override fun onLoop() {
        playAnimation("sit/lick_front_loop")
    }

}
