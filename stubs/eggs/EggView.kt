// Stand-in for the host app's hidden eggs: the landscape model's egg and the view of it that a
// landscape part places (position, scale, rotation, distance); it draws nothing.
package eggs

import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The landscape model's egg [index]. */
class Egg(val index: Int)

/** The egg of the landscape shown in [view]. */
class EggView(val egg: Egg, view: LandscapeView) : DisplayObjectContainer() {
    private var global: Vector2? = null
    var distanceMeters = 0f

    /** Places the egg at ([x], [y]) in the coordinates of [space]; it keeps that spot in whatever container holds it. */
    fun place(space: DisplayObject, x: Float, y: Float) {
        global = space.localToGlobal(Vector2(x, y))
        parent?.let { doAdded() }
    }

    override fun doAdded() {
        val p = parent.globalToLocal(global ?: return)
        x = p.x
        y = p.y
    }
}
