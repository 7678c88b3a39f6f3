package app.animation

import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Tells the actors whether the landscape is playing an animation of its own: a shot or a track
 * runs the landscape's track manager at a speed other than the normal 1. Activities that do not
 * allow it wait until it is over.
 */
class AnimationHelper(private val view: LandscapeView) {
    /**
     * The comparison is exact, so any speed but 1, 0 included, counts as active.
     */
    fun isActive(): Boolean = view.landscape.trackManager.speed != 1f
}
