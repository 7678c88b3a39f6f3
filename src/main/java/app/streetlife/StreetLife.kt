package app.streetlife

import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The life of a street: the view it is shown in and the library its symbols are built from. */
class StreetLife(val landscapeView: LandscapeView, val spriteTree: SpriteTree) {
    fun getLandscapeVectorScale(): Float = landscapeView.getVectorScale()
}
