package app.ocean

import app.effect.Life
import rs.lib.mp.pixi.Sprite

/**
 * An actor of the ocean's [life]: its body is the life's symbol [symbolName]; it reads the life's
 * context, scene and wind.
 */
abstract class OceanActor(private val life: Life, symbolName: String, info: SeaActor.Companion.Data) :
    SeaActor(life.view, Sprite(life.atlas.getTexture(symbolName)), info) {
    /**
     * The actor carries the name of the symbol its body is drawn from.
     */
    init {
        name = symbolName
    }

    val scene get() = life.view

    fun getWind(): Float = life.getWind()
}
