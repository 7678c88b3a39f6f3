package people

import rs.lib.mp.armature.Armature
import rs.lib.mp.pixi.Container

/** A man's body: an armature with a skin, playing an animation. */
open class ManBody : Container() {
    val armature = Armature()

    init {
        // Added once at construction. The skin and animation calls all go to this armature.
        addChild(armature.getContainer())
    }

    fun setSkin(name: String) = armature.setSkin(name)

    fun setAnimation(name: String) = armature.getAnimation().play(name)

    /** The legs pedal. */
    fun startRide() = setAnimation("ride")
}
