// Stand-in for the host's town context (app.town.TownContext): the town's assets, from which its
// creatures are built. Skeletons are missing art: skeleton data names a blank placeholder.
package app.town

import world.CreatureContext

class TownContext : CreatureContext() {
    private val assets = Assets()

    fun assets() = assets

    class Assets {
        fun skeletonData(name: String) = SkeletonData(name)
    }

    /** The skeleton [path] that a spine object loads. */
    class SkeletonData(val path: String)
}
