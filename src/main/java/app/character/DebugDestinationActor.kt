/*
 * Creates a small half-transparent dot actor named "debugDestination" with z-order updates turned
 * on.
 */
package app.character

import landscape.Landscape
import rs.lib.mp.pixi.Dot
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class DebugDestinationActor(
    landscape: Landscape,
) : LandscapeActor(landscape.view, Dot().apply { setColor(0x4e8c); setAlpha(0.5f); setSize(5f) }) {
    init {
        name = "debugDestination"
        setZOrderUpdateEnabled(true)
    }
}
