package village.tractor

import app.ixritix.IxriTix
import app.testing.TestVillage
import app.testing.VillageTest
import app.testing.trace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.ScriptRun
import timer.Ticker

class TractorTest : VillageTest() {
    private fun village(vararg options: String) = TestVillage(*options)

    /**
     * Looked up by name among the host's actors and given up to 5 s for its art.
     */
    private fun tractorOf(village: TestVillage) = (village.host.actors().first { it.name == "tractor" } as Tractor).also {
        it.whenLoaded(null)
        village.runUntil(5) { it.isLoaded }
    }


    /** The trailers (cistern or cart) the drive hitched, by atlas. */
    private fun trailers(village: TestVillage, atlas: String) =
        village.life.container.children.filterIsInstance<IxriTix>().filter { it.atlasName == atlas && !it.isDisposed() }

    /**
     * The tractor waits 4 to 15 minutes, then drives from beyond one edge of the view to beyond
     * the other with its engine running, the "beware_road" event standing while it drives; then it
     * hides and waits again.
     */
    @Test
    fun theTractorWaitsFourToFifteenMinutesThenDrivesAcrossAndWaitsAgain() {
        val village = village()
        val tractor = tractorOf(village)
        val start = Ticker.now
        tractor.start()
        assertTrue(tractor.script is ScriptRun)
        // 901 s is past the longest wait of 900 s.
        assertTrue(village.runUntil(901) { tractor.script is TractorDriveScript })
        // Between 240 s (4 minutes) and 900 s (15 minutes).
        assertTrue((Ticker.now - start) / 1000 in 240L..900L, "${Ticker.now - start}")
        val drive = tractor.script as TractorDriveScript
        val from = tractor.worldX
        assertTrue(village.life.eventQueue.contains("beware_road"))
        assertTrue(village.runUntil(120) { drive.isFinished })
        assertTrue(drive.isSuccess)
        // Start and end on opposite sides of x 0.
        assertTrue(from * tractor.worldX < 0f, "$from -> ${tractor.worldX}")
        // Past either screen edge: below 0 or beyond the view's width.
        assertTrue(tractor.screenX < 0f || tractor.screenX > village.landscape.view.getWidth())
        assertFalse(tractor.isVisible)
        assertFalse(village.life.eventQueue.contains("beware_road"))
        assertTrue(tractor.script is ScriptRun)
    }

    /** While the horse runs a script the tractor's finished wait leads into another wait. */
    @Test
    fun whileTheHorseIsBusyTheTractorWaitsAgain() {
        val village = village()
        val tractor = tractorOf(village)
        village.life.horse.whenLoaded(null)
        // Gives the horse a script, so the tractor counts it as busy.
        assertTrue(village.life.runCommand("test_horse"))
        tractor.start()
        val wait = tractor.script!!
        assertTrue(village.runUntil(901) { wait.isFinished })
        village.frame()
        // One frame after the wait ends a new wait follows, not a drive.
        assertTrue(tractor.script is ScriptRun && tractor.script !== wait)
    }

    /**
     * "2" drives without a trailer from right at the view's edge; after dark it starts 400
     * further back and drives with its lights on, by day with them off. The engine starts with it.
     */
    @Test
    fun commandTwoDrivesWithoutATrailerWithLightsAfterDark() {
        for ((hour, dark) in listOf(22 to true, 12 to false)) {
            val village = village("--hour", "$hour")
            val tractor = tractorOf(village)
            // Only the command runs under trace, so the engine sound must come from it.
            val lines = trace {
                assertTrue(village.life.runCommand("2"))
            }
            assertTrue(lines.any { it.contains("sound: village_tractor_loop.ogg (loop)") }, "$lines")
            val drive = tractor.script as TractorDriveScript
            // Facing 2 it starts from side 1's edge and moves further back toward lower x. After
            // dark, edge - 400.
            val back = if (tractor.direction == 2) -1f else 1f
            val edge = tractor.getXOffViewport(if (tractor.direction == 2) 1 else 2)
            assertEquals(edge + back * (if (dark) 400f else 0f), tractor.worldX, 1f)
            // One second in, the lights must be on after dark and off by day.
            village.runUntil(1) { false }
            assertEquals(dark, tractor.isLightsOn)
            assertTrue(trailers(village, "cistern").isEmpty() && trailers(village, "cart").isEmpty())
            // Each drive is let finish before the next hour's village.
            assertTrue(village.runUntil(60) { drive.isFinished })
        }
    }

    /**
     * A cistern or a cart trailer follows the tractor 130 behind and goes with the drive. The
     * cistern is the third one in the west and when driving left; elsewhere, driving right, any
     * of the three.
     */
    @Test
    fun theTrailerFollowsAndTheCisternDependsOnRegionAndDirection() {
        fun cisterns(region: String, direction: Int) = village("--region", region).let { village ->
            val tractor = tractorOf(village)
            // Twelve drives per case; the set of skins that came out is returned.
            List(12) {
                tractor.direction = direction
                tractor.runScript(TractorDriveScript(tractor).apply { setCargoType(1); flags = 1u })
                village.runUntil(1) { false }
                val cistern = trailers(village, "cistern").single()
                // The cistern is 130 behind: at x - 130 when facing 2, x + 130 when facing 1.
                assertEquals(tractor.worldX - (if (direction == 2) 130f else -130f), cistern.worldX, 1f)
                cistern.spineObject.skeleton.skin
            }.toSet()
        }
        assertEquals(setOf("Cistern_3"), cisterns("west", 2))
        assertEquals(setOf("Cistern_3"), cisterns("russia", 1))
        // Twelve draws from three skins all agree only about once in 177 000 runs (3 × (1/3)^12).
        assertTrue(cisterns("russia", 2).size > 1)

        val village = village()
        val tractor = tractorOf(village)
        val drive = TractorDriveScript(tractor).apply { setCargoType(2); flags = 1u }
        tractor.runScript(drive)
        village.runUntil(1) { false }
        assertEquals(1, trailers(village, "cart").size)
        assertTrue(village.runUntil(60) { drive.isFinished })
        // When the drive finishes, its cart is disposed.
        assertTrue(trailers(village, "cart").isEmpty())
    }

    /** About one drive in ten has the pig at the wheel, which grunts as it goes. */
    @Test
    fun aPigDrivesOneTimeInTen() {
        val village = village()
        val tractor = tractorOf(village)
        val skins = List(300) {
            tractor.runScript(TractorDriveScript(tractor).apply { setCargoType(0); flags = 1u })
            tractor.humanSkin
        }
        val pigs = skins.count { it == "man/pig" }
        // Around 30 are expected in 300 at one in ten; 10 to 60 allows for chance.
        assertTrue(pigs in 10..60, "$pigs")
        assertEquals(setOf("man/pig", "man/blue"), skins.toSet())
        // Drives again until the pig is at the wheel, so the grunt can be checked on the next
        // frame.
        while (tractor.humanSkin != "man/pig") {
            tractor.runScript(TractorDriveScript(tractor).apply { setCargoType(0); flags = 1u })
        }
        assertTrue(tractor.spineObject.skeleton.skin.contains("man/pig"))
        val lines = trace { village.frame() }
        // The grunt is one of pig1.ogg to pig5.ogg.
        assertTrue(lines.any { it.matches(Regex(".*sound: pig[1-5]\\.ogg.*")) }, "$lines")
    }
}
