/*
 * Sets up a pig animal with its skeleton and atlas, a walk animation override, starting direction
 * 2 and a fixed scale.
 */
package village.animal

import poses.Animal
import yo.lib.mp.gl.landscape.core.LandscapeView

class Pig(landscapeView: LandscapeView) : Animal(landscapeView) {
    init {
        name = "pig"
        skeletonName = "pig"
        atlasName = "pig"
        atlasPages = arrayOf("pig.skel")
        animationOverride = "walk_1"
        direction = 2
        setScale(0.78124994f)
    }

    companion object
}
