// Stand-in for the host's display helpers.
package rs.lib.mp.pixi

import geom.Vector2

object DisplayUtil {
    /** Writes into [out] the width and height of [d]'s bounds: its children's, as placed and scaled, for a container. */
    fun measure(d: DisplayObject, out: Vector2) {
        if (d !is DisplayObjectContainer || d.children.isEmpty()) {
            out.x = d.width
            out.y = d.height
            return
        }
        var left = Float.MAX_VALUE
        var top = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = -Float.MAX_VALUE
        val size = Vector2()
        for (c in d.children) {
            measure(c, size)
            left = minOf(left, c.x)
            top = minOf(top, c.y)
            right = maxOf(right, c.x + size.x * c.scaleX)
            bottom = maxOf(bottom, c.y + size.y * c.scaleY)
        }
        out.x = right - left
        out.y = bottom - top
    }
}
