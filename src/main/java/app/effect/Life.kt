package app.effect

import rs.lib.mp.pixi.TextureAtlas
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The ocean's life: the landscape [view] its actors live and are shown in (with its camera), the
 * host's context (and its dispatcher), the wind, and the [atlas] their symbols come from.
 */
class Life(val view: LandscapeView, val atlas: TextureAtlas) {
    /**
     * Looked up through the view on each read, so it follows whatever context the view holds.
     */
    val context: LandscapeContext get() = view.getContext()

    /** The wind over the water, m/s (negative: to the left). */
    fun getWind(): Float = context.windSpeed
}
