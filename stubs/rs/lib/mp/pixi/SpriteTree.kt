// Stand-in for the host's sprite library (a tree of named sprites and symbols built from an
// atlas): the art is missing, so each sprite is a blank placeholder and each symbol an empty
// container, named as asked.
package rs.lib.mp.pixi

class SpriteTree(private val atlas: TextureAtlas = TextureAtlas()) {
    fun createSprite(name: String): Sprite = Sprite(atlas.getTexture(name)).also { it.name = name }

    fun buildSymbol(name: String): Container = Container().also { it.name = name }
}
