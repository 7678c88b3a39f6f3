package controller

import app.ixritix.IxriTix
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Seats on the bench: grandpa sits left of its node, grandma right of it.
 */
class BenchController(private val view: LandscapeView) {
    /**
     * Any other actor sits on the node itself.
     */
    fun computeOffset(actor: IxriTix): Float = when (actor.name) {
        "grandpa" -> -45f
        "grandma" -> 45f
        else -> 0f
    }
}
