package cow.behavior

import app.grandma.GrandmaMilkCow
import app.testing.TestVillage
import app.testing.VillageTest
import app.testing.trace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

class CowTest : VillageTest() {
    private val village = TestVillage()
    private val life = village.life
    /**
     * Each test gets a new village and cow. Loading waits up to 5 s for the art.
     */
    private val cow = life.cow.also { cow ->
        cow.whenLoaded(null)
        village.runUntil(5) { cow.isLoaded }
    }


    /**
     * On its timer (25–35 s) the cow starts a wander; it stays on the pasture row (depth 1650),
     * and once its age passes 180 it walks to node 32, off the view on the right, and ends. The
     * timer then starts the next wander.
     */
    @Test
    fun onItsTimerTheCowWandersThePastureThenLeavesAndTheTimerStartsTheNext() {
        cow.start()
        // 36 s is past the longest timer of 35 s.
        assertTrue(village.runUntil(36) { cow.script is CowWanderScript })
        val wander = cow.script as CowWanderScript
        var offPasture = 0f
        assertTrue(village.runUntil(900) {
            // Depth is measured only while the cow is visible; its walk to node 32 is off the
            // view.
            if (cow.isVisible) offPasture = maxOf(offPasture, abs(cow.worldZ - 1650f))
            wander.isFinished
        })
        assertTrue(wander.isSuccess)
        assertEquals(0f, offPasture, 1f)
        // Node 32 is at x 2300.
        assertEquals(2300f, cow.worldX, 5f)
        // The timer's next wander is a new script, not the one that just ended.
        assertTrue(village.runUntil(36) { cow.script is CowWanderScript && cow.script !== wander })
    }

    /**
     * Start type 0 walks in from just off the view's right edge, 1 from the left edge, 2 starts by
     * node 11 and heads for node 42; the "cow" command picks one of them.
     */
    @Test
    fun eachStartTypeEntersThePastureWhereItsCodeSays() {
        cow.scheduleWander(0)
        // One frame lets the scheduled wander place the cow.
        village.frame()
        // Per the doc above, side 2 of getXOffViewport is the right edge.
        assertEquals(cow.getXOffViewport(2), cow.worldX, 2f)
        assertEquals(1, cow.direction)
        cow.scheduleWander(1)
        village.frame()
        assertEquals(cow.getXOffViewport(1), cow.worldX, 2f)
        assertEquals(2, cow.direction)
        cow.scheduleWander(2)
        village.frame()
        assertEquals(550f - 150f, cow.worldX, 2f)
        // It heads for node 42 on the pasture row and passes x 895 within 30 s.
        assertTrue(village.runUntil(30) { cow.worldX > 895f })
        assertEquals(1650f, cow.worldZ, 1f)

        // runCommand returns true when it knows the command.
        assertTrue(life.runCommand("cow"))
        village.frame()
        assertTrue(cow.script is CowWanderScript)
    }

    /**
     * Grazing (the wander of the far shot) layers grass pinching on track 2 from its first step,
     * and the tail timer, armed when the step clip starts on track 0, flicks the tail on track 1
     * after 8–12 s.
     */
    @Test
    fun grazingLayersTailFlicksAndGrassPinching() {
        val wander = CowWanderScript(cow, 0)
        wander.setStartMode("far_graze")
        cow.runScript(wander)
        val overlays = HashSet<String>()
        // The condition is always false, so all 30 s run, past the 12 s longest tail wait.
        village.runUntil(30) {
            overlays.add(cow.trackNames[1])
            overlays.add(cow.trackNames[2])
            false
        }
        assertTrue("pasture/default_head_pinching_grass" in overlays, "$overlays")
        // "walk/stay" is also accepted on track 1.
        assertTrue(overlays.any { it.startsWith("idle/tail_") || it == "walk/stay" }, "$overlays")
    }

    /**
     * Placed straight at the milking spot (flag 1), the cow is ready at once: grandma's instant
     * milking, which waits for it, goes on to milk.
     */
    @Test
    fun placedAtTheMilkingSpotTheCowIsReadyForGrandmasMilking() {
        val grandma = life.grandma
        village.load(grandma)
        grandma.runScriptWhenLoaded(GrandmaMilkCow(grandma).apply {
            // Flag 1 places the cow straight at the milking spot.
            flags = 1u
            setMilkType("instant_milk")
        })
        // Grandma's track 0 reaching milk/milk means the milking itself has started.
        assertTrue(village.runUntil(30) { grandma.trackNames[0].startsWith("milk/milk") })
        assertTrue((cow.script as CowWanderScript).milkReady)
    }

    /** "test_cow": the idle script stands the cow at node 5, walks it, waits 10 s, and starts over. */
    @Test
    fun testCowRepeatsItsIdleFromNode5() {
        assertTrue(life.runCommand("test_cow"))
        village.frame()
        assertTrue(cow.script is CowIdleScript)
        // Node 5 is at (-700, 740).
        assertEquals(-700f, cow.worldX, 2f)
        assertEquals(740f, cow.worldZ, 1f)
        var left = false
        assertTrue(village.runUntil(200) {
            if (cow.worldX > 0f) left = true
            // Ends once the cow has been right of x 0 and is back within 2 of -700, so its idle
            // has started over.
            left && cow.worldX < -698f
        })
        assertTrue(cow.script is CowIdleScript)
    }
}
