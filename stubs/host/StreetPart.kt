// Stand-in for the host and the street landscape that holds the street's parts: the landscape's
// view of the host's context, its street life with a library of blank sprites, and the wheeled
// symbols put on the street as the landscape would put them.
package host

import app.streetlife.StreetLife
import app.wheeled.WheeledSymbol
import landscape.Landscape
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeView

/** The street of the landscape that holds the part, in the host's [context]. */
fun streetLife(context: LandscapeContext): StreetLife {
    val landscape = Landscape()
    landscape.setup(context, null)
    val view = LandscapeView(landscape)
    landscape.setView(view)
    return StreetLife(view, SpriteTree())
}

/** Prepares [symbol], puts it on the street and starts it. */
fun putOnStreet(host: PartHost, symbol: WheeledSymbol): WheeledSymbol {
    symbol.prepare()
    host.stage.addChild(symbol)
    symbol.start()
    return symbol
}

fun describe(symbol: WheeledSymbol) =
    "x=%.0f vx=%.1f speed=%.1f state %d".format(symbol.worldX, symbol.vx, symbol.speed, symbol.state)

/**
 * A wheeled symbol on the street, named [tag] in the trace. A tap is the host's pointer input: a
 * press on the symbol, and half a second later the release and the tap.
 */
open class SymbolPiece(val symbol: WheeledSymbol, val tag: String) : Piece(symbol) {
    private var releaseIn = 0L

    override fun tap() {
        symbol.dispatchMotion(RsMotionEvent(symbol.worldX, symbol.worldY, 0))
        Trace.line("$tag: pressed, ${describe(symbol)}")
        releaseIn = 500
    }

    override fun tick(dt: Long) {
        if (releaseIn <= 0) return
        releaseIn -= dt
        if (releaseIn <= 0) {
            symbol.dispatchMotion(RsMotionEvent(symbol.worldX, symbol.worldY, 1))
            super.tap()
            Trace.line("$tag: released and tapped, ${describe(symbol)}")
        }
    }

    override fun report() = Trace.line("$tag: ${describe(symbol)}")
}
