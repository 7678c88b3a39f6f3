// Stand-in for the host: the street landscape's content that the egg decorator works in
// (`part PelsaLix`): its container holds "streetLife" (at 100, 50; a child "shadow" among others)
// and "secondLine" (with "second_line_house_2"); the decorator is attached and its eggs built.
package host

import eggs.EggView
import pelsaLix.decor.PelsaLixDecorator
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer

val PELSA_LIX = Part { host ->
    val decorator = PelsaLixDecorator()
    fun layer(name: String, x: Float, y: Float, vararg children: String) = Container().also { c ->
        c.name = name
        c.x = x
        c.y = y
        for (n in children) c.addChild(Container().apply { this.name = n })
        decorator.container.addChild(c)
    }
    val layers = listOf(
        layer("streetLife", 100f, 50f, "road", "cars", "shadow", "people"),
        layer("secondLine", 0f, 0f, "second_line_house_1", "second_line_house_2", "second_line_house_3"),
    )
    decorator.attach(host.landscape)
    decorator.buildEggs()
    for (c: DisplayObjectContainer in layers) c.children.forEachIndexed { i, d ->
        if (d is EggView) Trace.line("pelsaLix: egg %d in %s at index %d before %s, at (%.2f, %.2f), scale %.2f, rotation %.2f, %.0f m".format(
            d.egg.index, c.name, i, c.children.getOrNull(i + 1)?.name, d.x, d.y, d.scale, d.rotation, d.distanceMeters))
    }
    object : Piece() {
        override fun dispose() {
            decorator.detach()
            decorator.dispose()
        }
    }
}
