// Stand-in for the host's drawable line through points (rs.lib.mp.pixi): holds its points,
// draws nothing.
package rs.lib.mp.pixi

import geom.Vector2

class Path(private val projector: Any?, private val resources: Any?, private val textured: Boolean = false) : DisplayObject() {
    private var lineWidth = 1f
    private var subdivisions = 1
    private var points: Array<Vector2> = emptyArray()
    private var strokeTexture: Texture? = null

    fun setLineWidth(width: Float) {
        lineWidth = width
    }

    fun setSubdivisions(n: Int) {
        subdivisions = n
    }

    fun setPoints(points: Array<Vector2>) {
        this.points = points
    }

    fun getPoints() = points

    /** The length of the line along its points. */
    fun getLength(): Float {
        var length = 0f
        for (i in 1 until points.size) length += points[i].sub(points[i - 1]).length()
        return length
    }

    fun setStrokeTexture(texture: Texture?) {
        strokeTexture = texture
    }
}
