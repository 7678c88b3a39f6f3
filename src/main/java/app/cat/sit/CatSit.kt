/*
 * Sets the cat sitting at half animation speed; each loop plays a random animation from
 * CatScript.sitIdleAnimations.
 */
package app.cat.sit

import app.character.CharacterScript
import app.street.animal.CatActor
import app.street.animal.CatScript
import app.util.MathUtil
import kotlin.random.Random
import poses.Pose

class CatSit(private val cat: CatActor): CharacterScript(cat) {

    override fun onStart() {
        setAnimationSpeed(0.5f)
        setPoseTransition(cat.createPoseAction(Pose.SIT))
    }

    override fun onLoop() {
        playAnimation(MathUtil.randomItem(CatScript.sitIdleAnimations))
        // Random.nextFloat is in [0, 1), so the timeout runs from 0 up to just under 5000 ms.
        setTimeout((5000 * Random.nextFloat()).toLong())
    }

}
