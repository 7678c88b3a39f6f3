package app.streetlife

import rs.lib.mp.pixi.SpriteTree
import town.Router
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The life of a street: the view it is shown in, the library its symbols are built from, and the
 * router of its pedestrians.
 */
class StreetLife(val landscapeView: LandscapeView, val spriteTree: SpriteTree) {
    /**
     * Each street life has one router of its own, made with it.
     */
    val router = Router()

    /**
     * Read from the view on each call, so it follows the view's current scale.
     */
    fun getLandscapeVectorScale(): Float = landscapeView.getVectorScale()
}
