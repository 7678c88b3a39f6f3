// Stand-in for the host's textured convex polygon (rs.lib.mp.pixi): holds its points, draws nothing.
package rs.lib.mp.pixi

import geom.Vector2

class Convex : DisplayObject() {
    private var vertices: Array<Vector2> = emptyArray()
    private var uvs: Array<Vector2> = emptyArray()
    private var texture: Texture? = null

    fun setVertices(vertices: Array<Vector2>) {
        this.vertices = vertices
    }

    fun getVertices() = vertices

    fun setUvs(uvs: Array<Vector2>) {
        this.uvs = uvs
    }

    fun setTexture(texture: Texture?) {
        this.texture = texture
    }
}
