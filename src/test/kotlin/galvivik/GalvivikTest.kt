/*
 * Checks that a tap on a galvivik inserts a particle container right after it in its layer, at a
 * depth between it and the next child, whose particles rise, fall and are removed as the galvivik
 * ticks; leaving the stage drops that container so the next tap makes another, and dispose
 * detaches and disposes it. JUnit gives each test a fresh instance with its own layer and stage.
 */
package galvivik

import host.Trace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import world.CreatureContext

class GalvivikTest {
    private val symbols =
        mapOf("GiftBox" to listOf("ribbon", "body"), "GiftStar" to emptyList(), "GiftStripe" to emptyList())
    private val layer = DisplayObjectContainer()
    private val galvivik = Galvivik(CreatureContext(symbols)).apply { worldZ = 200f }

    init {
        Trace.enabled = false
        Stage().addChild(layer)
        layer.addChild(galvivik)
    }

    /** Taps the galvivik; the particle container is the child right after it. */
    private fun tap(): DisplayObjectContainer {
        galvivik.onTap.dispatch(RsMotionEvent(0f, 0f))
        // A missing next child, or one that is not a container, makes this throw.
        return layer.getChildAt(layer.children.indexOf(galvivik) + 1) as DisplayObjectContainer
    }

    @Test
    fun aTapBurstsParticlesThatFlyFallToTheirFloorAndEnd() {
        // Added after the galvivik, so the container falls between depths 200 and 400, at their
        // midpoint.
        layer.addChild(Actor(null).apply { worldZ = 400f })
        val particles = tap()
        // Halfway in depth to the next child.
        assertEquals(300f, particles.pseudoZ)
        assertTrue(particles.children.size >= 8)
        repeat(10) { galvivik.tick(16) }
        assertTrue(particles.children.all { it.y < 0f })
        repeat(60 * 10) { galvivik.tick(16) }
        assertTrue(particles.children.isEmpty())
    }

    @Test
    fun leavingTheStageForgetsTheContainerAndDisposeReleasesIt() {
        val first = tap()
        // Nothing after the galvivik: one deeper than it.
        assertEquals(201f, first.pseudoZ)
        layer.removeChild(galvivik)
        layer.addChild(galvivik)
        val fresh = tap()
        assertNotSame(first, fresh)
        galvivik.dispose()
        assertNull(fresh.parent)
        assertTrue(fresh.isDisposed)
    }
}
