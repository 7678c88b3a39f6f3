package app.horse

import app.ixritix.IxriTix
import app.scene.grandpa.GrandpaSingleAnimationScene
import app.testing.TestVillage
import app.testing.VillageTest
import common.Config
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent

class HorseTest : VillageTest() {
    /**
     * whenLoaded(null) only starts loading. The result of runUntil is not checked, and later
     * asserts show a failed load.
     */
    private fun <T : IxriTix> loaded(village: TestVillage, actor: T): T = actor.also {
        it.whenLoaded(null)
        village.runUntil(5) { it.isLoaded }
    }

    /**
     * At its start the horse either walks the pasture (type 7) at once or waits for its timer,
     * which sends it in on the far route (type 6); after its walk it leaves, and the timer brings
     * it back in from the right on the far route.
     */
    @Test
    fun theHorseLivesOnTheFarRouteBetweenItsTimerTicks() {
        val village = TestVillage()
        val horse = loaded(village, village.life.horse)
        horse.start()
        // The 241 s limit covers the wait for the horse's timer before it enters.
        assertTrue(village.runUntil(241) { horse.script is HorseCarriage })
        val first = horse.script as HorseCarriage
        // One frame lets the script place the horse. z 1650 is the far route.
        village.frame()
        assertEquals(1650f, horse.worldZ, 1f)
        assertTrue(village.runUntil(900) { first.isFinished })
        assertTrue(first.isSuccess)
        assertFalse(horse.isVisible)

        assertTrue(village.runUntil(241) { horse.script is HorseCarriage })
        village.frame()
        assertEquals(1650f, horse.worldZ, 1f)
        // Direction 1 with x 1250 or more means it entered from the right.
        assertEquals(1, horse.direction)
        assertTrue(horse.worldX >= 1250f)
    }

    /**
     * Types 0 and 1 run in from beyond the left and the right edge of the view, 6 walks in on the
     * far route from the right, 7 starts its pasture steps; types 2–5 need grandpa's day started,
     * else they become 0 or 1.
     */
    @Test
    fun startTypesEnterWhereTheirCodeSays() {
        val village = TestVillage()
        val horse = loaded(village, village.life.horse)
        val width = village.landscape.view.getWidth()
        // placed beyond the edge by half its width (the blank skeleton has none), before the first frame
        fun start(type: Int, x: Float) {
            horse.runScript(horse.createScriptFor(type))
            assertEquals(x, horse.screenX, 0.1f)
            village.frame()
        }
        start(0, 0f)
        // Direction 2 runs right from the left edge, and direction 1 runs left from the right
        // edge.
        assertTrue(horse.direction == 2 && horse.defaultAnimation == "run")
        start(1, width)
        assertTrue(horse.direction == 1 && horse.defaultAnimation == "run")
        // from the view's right edge, or node 29 if that lies further right; one walk in ten starts running
        horse.runScript(horse.createScriptFor(6))
        assertTrue(horse.worldX >= 1250f && horse.screenX >= width && horse.direction == 1, "${horse.worldX}")
        assertEquals(1650f, horse.worldZ, 1f)
        horse.runScript(horse.createScriptFor(7))
        village.frame()
        assertEquals("pasture/default_1_step", horse.trackNames[0])
        assertEquals(1650f, horse.worldZ, 1f)

        // Type 5 is a carriage start only when the second argument is true.
        assertFalse(horse.createScriptFor(5).isCarriageStart())
        assertTrue(horse.createScriptFor(5, true).isCarriageStart())
    }

    /**
     * "cart" in summer and "sleigh" in winter: grandpa sits in the vehicle the horse pulls across
     * the road; at the far end the horse hides, the vehicle goes and grandpa is released.
     */
    @Test
    fun cartAndSleighCarryGrandpaAcrossTheRoad() {
        for ((season, command, vehicleName) in listOf(Triple("summer", "cart", "cart"), Triple("winter", "sleigh", "sleigh"))) {
            val village = TestVillage("--season", season)
            val horse = loaded(village, village.life.horse)
            val grandpa = loaded(village, village.life.grandpa)
            assertTrue(village.life.runCommand(command))
            // One second passes; runUntil always returns false here, and the result is ignored.
            village.runUntil(1) { false }
            val ride = horse.script as HorseCarriage
            assertTrue(ride.isCarriageStart())
            val vehicle = village.life.container.getChildByName(vehicleName) as IxriTix
            assertTrue(grandpa.releasePending)
            assertTrue(grandpa.script is GrandpaSingleAnimationScene)
            // Grandpa plays "sleigh/idle" in the cart as well as in the sleigh.
            assertEquals("sleigh/idle", grandpa.trackNames[0])
            village.runUntil(5) { false }
            // The vehicle is kept at exactly the horse's x.
            assertEquals(horse.worldX, vehicle.worldX)
            assertEquals(740f, horse.worldZ, 50f)

            assertTrue(village.runUntil(120) { ride.isFinished }, season)
            assertTrue(ride.isSuccess)
            assertFalse(grandpa.releasePending)
            assertTrue(vehicle.isDisposed())
            assertFalse(horse.isVisible)
            // At the end the horse is hidden beyond x -1700 or x 1900.
            assertTrue(horse.worldX < -1700f || horse.worldX > 1900f, "${horse.worldX}")
        }
    }

    /** In debug a tap dresses the horse in the next of its four skins; otherwise taps do nothing. */
    @Test
    fun debugTapsCycleTheSkins() {
        val village = TestVillage()
        val horse = loaded(village, village.life.horse)
        val skeleton = horse.spineObject.skeleton
        val tap = RsMotionEvent(horse.worldX, horse.worldY)
        horse.onTap.dispatch(tap)
        // Without debug the tap leaves the skin at "grey".
        assertEquals("grey", skeleton.skin)
        // Config.isDebug is global, so the finally block resets it for the other tests.
        Config.isDebug = true
        try {
            // Five taps wrap around the four skins back to "white".
            val skins = List(5) {
                horse.onTap.dispatch(tap)
                skeleton.skin
            }
            assertEquals(listOf("white", "grey", "brown", "black", "white"), skins)
        } finally {
            Config.isDebug = false
        }
    }

    /** "test_horse": the running horse runs from node 24 at the left end of the road to node 21. */
    @Test
    fun testHorseRunsFromNode24ToNode21AndTheIdleTimerLeavesIt() {
        val village = TestVillage()
        val horse = loaded(village, village.life.horse)
        assertTrue(village.life.runCommand("test_horse"))
        village.frame()
        val run = horse.script as RunningHorse
        assertEquals(-1600f, horse.worldX, 10f)
        assertEquals("run", horse.defaultAnimation)
        assertTrue(village.runUntil(30) { horse.worldX > 1190f })
        // Five more seconds must leave the same script and the horse at node 21, x 1200.
        village.runUntil(5) { false }
        assertSame(run, horse.script)
        assertEquals(1200f, horse.worldX, 10f)
        assertEquals(740f, horse.worldZ, 1f)
    }
}
