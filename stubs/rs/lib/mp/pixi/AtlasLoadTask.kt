// Stand-in for the host's texture atlas loader that hands out the loaded atlas: the art is
// missing, so it finishes at once with an atlas of blank textures.
package rs.lib.mp.pixi

import rs.core.task.Task

class AtlasLoadTask(private val renderer: Any?, private val path: String, private val scale: Int) : Task() {
    private val atlas = TextureAtlas()

    fun getAtlas() = atlas
}

/** An atlas of blank placeholder textures: each name asked for has one. */
class TextureAtlas {
    fun getTexture(name: String) = Texture(name)

    fun findTexture(name: String): Texture? = getTexture(name)
}

class Texture(val name: String) {
    val width = 64f
    val height = 64f
}
