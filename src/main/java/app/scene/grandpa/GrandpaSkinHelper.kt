package app.scene.grandpa

import rs.lib.mp.spine.SpineObject

/**
 * Dresses the skeletons of grandpa's atlas that stand in the village without a script of their
 * own, such as the snowman he builds (VillageBuilder.addSnowman): [setup] gives the skeleton its
 * skin in its setup pose, [update] starts its idle animation.
 */
object GrandpaSkinHelper {
    private const val SKIN = "default"

    fun setup(spine: SpineObject) {
        // setToSetupPose must follow setSkin so that no attachment of another skin is left.
        spine.skeleton.setSkin(SKIN)
        spine.skeleton.setToSetupPose()
    }

    fun update(spine: SpineObject) {
        // Track 0 with loop set: the idle repeats until another animation is set on that track.
        spine.state.setAnimation(0, "idle", true)
    }
}
