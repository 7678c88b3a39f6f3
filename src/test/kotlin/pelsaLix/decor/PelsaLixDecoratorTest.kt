/*
 * Starts the PelsaLix part in a part host and checks its two egg views: each sits in its expected
 * container just before a named sibling, with its position, scale and distance.
 */
package pelsaLix.decor

import eggs.EggView
import host.Options
import host.PELSA_LIX
import host.PartHost
import host.Trace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.DisplayObjectContainer

class PelsaLixDecoratorTest {
    @Test
    fun theEggsGoBehindTheShadowAndTheSecondLineHouseAtTheirPlaces() {
        Trace.enabled = false
        val host = PartHost("PelsaLix", PELSA_LIX, Options(emptyList()))
        host.start()
        // For each EggView child, lists the egg index, the next sibling's name, x, y, scale and
        // distance; an egg that is the last child would throw.
        fun eggsIn(name: String) = (host.stage.getChildByNameOrNullRecursive(name) as DisplayObjectContainer).children.let { c ->
            c.withIndex().filter { it.value is EggView }.map { (i, e) ->
                listOf((e as EggView).egg.index, c[i + 1].name, e.x, e.y, e.scale, e.distanceMeters)
            }
        }
        assertEquals(listOf(listOf(11, "shadow", 870.35f, 578.69995f, 0.65f, 245f)), eggsIn("streetLife"))
        // placed in streetLife's coordinates (streetLife stands at 100, 50)
        assertEquals(listOf(listOf(12, "second_line_house_2", 785.15f, 476.40002f, 0.65f, 245f)), eggsIn("secondLine"))
        host.stop()
    }
}
