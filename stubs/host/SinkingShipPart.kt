// Stand-in for the host and for Ocean, the landscape that would hold the sinking ship (`part
// SinkingShip`): Ocean's view over the host's context, an atlas of blank placeholder textures for
// its symbols, the ocean's life, and the ship of the "yellowSubmarine" surprise (the ship's sound
// names it) on the stage, at the depth where the view shows a world unit as a pixel.
package host

import app.effect.Life
import app.effect.SplashEffect
import app.ocean.SeaActor
import app.ocean.SinkingShip
import rs.lib.mp.pixi.TextureAtlas

val SINKING_SHIP = Part(landscape = "Ocean") { host ->
    val ship = SinkingShip(Life(host.landscape.view, TextureAtlas()), "yellowSubmarine", SeaActor.Companion.Data(1f))
    ship.worldZ = 570f
    host.stage.addChild(ship)
    object : Piece(ship) {
        private var sinking = false
        private var splashing = false
        private var gone = false

        override fun tick(dt: Long) {
            val splash = ship.children.firstOrNull { it is SplashEffect } as SplashEffect?
            if (!sinking && ship.isSinking) Trace.line("ship: sinking starts")
            if (!splashing && splash?.isRunning() == true) Trace.line("ship: splash")
            if (!gone && !ship.isOnStage) Trace.line("ship: finished, off the stage")
            sinking = ship.isSinking
            splashing = splash?.isRunning() == true
            gone = !ship.isOnStage
        }

        override fun report() {
            if (!gone) Trace.line("ship: x=%.2f y=%.1f lean=%.2f".format(ship.worldX, ship.content.y, ship.content.rotation))
        }
    }
}
