package app.ocean

import app.effect.Life
import app.effect.SplashEffect
import app.testing.trace
import host.Trials
import java.io.File
import landscape.Landscape
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.thread.ThreadController
import timer.Ticker
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

class SinkingShipTest {
    @TempDir
    lateinit var dir: File

    private val store get() = File(dir, "trials")

    /**
     * The native infos are loaded before the lookup by name. first throws if no landscape has that
     * name.
     */
    private fun landscape(name: String) = NativeLandscapeInfos.load().let { LandscapeInfoCollection.infos.values.first { it.name == name } }

    /** Seconds of the ship's life in Ocean at [wind] m/s, started behind Ocean's trial; [frame] sees each frame. */
    private fun sail(wind: Float, seconds: Double, frame: (SinkingShip, Double) -> Unit) {
        // A null refusal lets the ship run. The store lives in a fresh temp dir, so no earlier
        // trial counts.
        assertNull(Trials(store).refusal(landscape("Ocean")))
        val threads = ThreadController()
        val ocean = Landscape()
        ocean.setup(LandscapeContext(threads).apply { setWindSpeed(wind) }, landscape("Ocean"))
        ocean.view = LandscapeView(ocean)
        val ship = SinkingShip(Life(ocean.view, TextureAtlas()), "yellowSubmarine", SeaActor.Companion.Data(1f))
        Stage().addChild(ship)
        val ticker = Ticker()
        // Each 16 ms step runs posted work before the ship's tick, so the tick sees it.
        while (ticker.time < seconds * 1000) {
            ticker.advance(16)
            threads.runPosted()
            ship.tick(16)
            frame(ship, ticker.time / 1000.0)
        }
    }

    @Test
    fun theShipSinksToItsSoundSplashesAndDriftsWithTheWind() {
        val seen = HashMap<String, Double>()
        var depth = 0f
        // trace collects the log lines written while sailing, including sound output.
        val lines = trace {
            sail(2f, 4.0) { ship, t ->
                val splash = ship.children.firstOrNull { it is SplashEffect } as SplashEffect?
                if (ship.isSinking) seen.putIfAbsent("sinking", t)
                if (splash?.isRunning() == true) seen.putIfAbsent("splash", t)
                // depth is kept only while on stage, so it holds the last depth before removal.
                if (!ship.isOnStage) seen.putIfAbsent("gone", t) else depth = ship.content.y
                seen["x"] = ship.worldX.toDouble()
            }
        }
        assertTrue(lines.any { it.endsWith("sound: sound/ocean/ys_sinking.ogg vol=0.40") })
        // The sink sound plays on as the ship sinks (it timed the sinking alone).
        assertTrue(lines.none { "paused" in it }, lines.joinToString("\n"))
        // Half its level (1 s) in, it sinks; the splash 0.8 s and the end 3 s into the sound.
        assertEquals(0.5, seen["sinking"]!!, 0.02)
        assertEquals(0.8, seen["splash"]!!, 0.02)
        assertEquals(3.0, seen["gone"]!!, 0.02)
        // Under the water by 1.8 of its 64-pixel height at the end.
        assertEquals(1.8f * 64, depth, 1f)
        val drift = seen["x"]!!
        // The second sail reuses seen, so "x" is overwritten by the drift at wind -6.
        sail(-6f, 4.0) { ship, _ -> seen["x"] = ship.worldX.toDouble() }
        assertTrue(drift > 0)
        // -6 m/s is -3 times the 2 m/s wind, so the drift must be -3 times the first one.
        assertEquals(-3 * drift, seen["x"]!!, 0.01)
    }
}
