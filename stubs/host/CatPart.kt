// Stand-in for the host and the town that would hold its cat (`part Cat`): the town context, the
// cat on a street layer, browsing between two bounds that the town sets, and the trace of its
// position, speed, facing and animation, and of each turn.
package host

import app.cat.BrowseScript
import app.cat.Cat
import app.town.TownContext
import rs.lib.mp.pixi.DisplayObjectContainer
import util.DirectionUtil

val CAT = Part { host ->
    val street = DisplayObjectContainer().apply { name = "street" }
    host.stage.addChild(street)
    val cat = Cat(TownContext())
    cat.worldX = 5000f
    street.addChild(cat)
    cat.onDirectionChange.add { Trace.line("cat: turns ${DirectionUtil.nameOf(cat.direction)}") }
    cat.runScript(BrowseScript(cat).apply {
        minX = 0f
        maxX = 10000f
    })
    object : Piece(cat) {
        override fun report() {
            val desired = if (cat.desiredSpeed.isNaN()) "-" else "%.3f".format(cat.desiredSpeed)
            val anim = cat.animator().current()?.animationName ?: "-"
            val script = cat.script?.javaClass?.simpleName ?: "no script"
            val facing = DirectionUtil.nameOf(cat.direction)
            Trace.line("cat: x=%.0f speed=%.3f desired=%s facing %s, %s, %s".format(cat.worldX, cat.currentSpeed, desired, facing, anim, script))
        }
    }
}
