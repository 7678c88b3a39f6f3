// Stand-in for the host and the landscape that would hold the galvivik (`part Galvivik`): its art
// library (blank placeholder symbols), the galvivik in an actor layer between two other actors at
// different depths, and the trace of its bursts and of the particles still flying.
package host

import galvivik.Galvivik
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer
import world.CreatureContext

val GALVIVIK = Part { host ->
    val symbols =
        mapOf("GiftBox" to listOf("ribbon", "body"), "GiftStar" to emptyList(), "GiftStripe" to emptyList())
    val layer = DisplayObjectContainer().apply { name = "actors" }
    host.stage.addChild(layer)
    fun actor(name: String, z: Float) = Actor(null).apply { this.name = name; worldZ = z }
    layer.addChild(actor("rock", 100f))
    val galvivik = Galvivik(CreatureContext(symbols)).apply {
        name = "galvivik"
        worldZ = 200f
        // At the scale the landscape shows it, a burst's sizeScale is 1.
        scale = 0.35f
        x = 400f
        y = 300f
    }
    layer.addChild(galvivik)
    layer.addChild(actor("tree", 400f))
    val kinds = ArrayList<String>()
    galvivik.spawner.listener = scene.SpawnListener { kinds.add(it.name) }
    fun children() = layer.children.joinToString { it.name }
    fun live() = (layer.getChildByName("particleContainer") as DisplayObjectContainer?)?.children?.size ?: 0
    var lastLive = 0
    var sinceTrace = 0L
    object : Piece(galvivik) {
        override fun tap() {
            kinds.clear()
            super.tap()
            val container = layer.getChildByName("particleContainer")
            val counts = kinds.groupingBy { it }.eachCount().toSortedMap()
            Trace.line("galvivik: burst of ${kinds.size}: $counts; particle container at z ${container.pseudoZ} in ${children()}")
        }

        override fun tick(dt: Long) {
            val live = live()
            sinceTrace += dt
            // Every half second while particles fly, and when the last one ends.
            if (live > 0 && sinceTrace >= 500 || live == 0 && lastLive > 0) {
                Trace.line("galvivik: $live particles live")
                sinceTrace = 0
            }
            lastLive = live
        }

        override fun dispose() {
            super.dispose()
            Trace.line("galvivik: disposed; the layer holds ${children()}")
        }
    }
}
