// Stand-in for the host: the sky's moon on its own (`part Moon [--phase P]`): an atlas of blank
// placeholder textures, and the moon shown at phase P.
package host

import moon.Moon
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.TextureAtlas

val MOON = Part(setOf("--phase")) { host ->
    val moon = Moon(TextureAtlas())
    host.stage.addChild(moon)
    val shadow = moon.getChildByName("shadow") as MovieClip
    fun traceShadow() = Trace.line("moon: shadow frame ${shadow.frame} ${if (shadow.isVisible) "shown" else "hidden"}")
    moon.updateMoonPhase(host.options.number("phase", 0f))
    traceShadow()
    object : Piece(moon) {
        override fun tap() {
            super.tap()
            traceShadow()
        }
    }
}
