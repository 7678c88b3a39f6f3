/*
 * Drives a Cat attached to a fresh Stage, with tracing off, by giving it a BrowseScript between
 * two x bounds, ticking it in 16 ms frames and dispatching taps on its onTap signal. One test
 * checks that the browse ends just past the bound the cat heads for, at rest and never above the
 * top of its speed range. The other checks that taps speed up a browsing cat and stand it up from
 * sitting, and are reported as severe once no browse script runs.
 */
package app.cat

import app.testing.trace
import app.town.TownContext
import host.Trace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage

class CatTest {
    private val cat = Cat(TownContext())

    init {
        Trace.enabled = false
        Stage().addChild(cat)
    }

    /**
     * The bounds are set before runScript so the script has them when it starts; the script is
     * returned so tests can poll isFinished or cancel it.
     */
    private fun browse(min: Float, max: Float) = BrowseScript(cat).apply {
        minX = min
        maxX = max
        cat.runScript(this)
    }

    /** Frames of 16 ms until [done], at most [seconds]; true when it held. */
    private fun run(seconds: Int, done: () -> Boolean): Boolean {
        // [done] is checked before each tick and once more after the last, so run(600) allows up
        // to 36000 ticks of 16 ms, about 576 s of cat time.
        repeat(seconds * 60) {
            if (done()) return true
            cat.tick(16)
        }
        return done()
    }

    private fun tap() = cat.onTap.dispatch(RsMotionEvent(0f, 0f))

    private fun sits() = cat.animator().current()?.animationName in setOf("SitUp", "SitDown")

    @Test
    fun theCatBrowsesUntilItPassesTheBoundItHeadsFor() {
        val script = browse(-100f, 300f)
        var top = 0f
        // top keeps the highest currentSpeed seen on any checked frame.
        assertTrue(run(600) { top = maxOf(top, cat.currentSpeed); script.isFinished })
        val x = cat.worldX
        // One step (16 ms at most at 0.12 px/ms) past the bound in its heading.
        assertTrue(if (cat.getDirectionSign() > 0) x > 300f && x < 302f else x < -100f && x > -102f, "x $x")
        assertTrue(top <= Cat.speedRange.max, "top speed $top")
        assertEquals(0f, cat.currentSpeed)
    }

    @Test
    fun aTapSpeedsTheBrowsingCatUpAndStandsItUpFirstElseIsAnError() {
        // Bounds a million px away are never reached here, so the script keeps running until it is
        // cancelled.
        val script = browse(-1e6f, 1e6f)
        tap()
        assertEquals(listOf(0.12f, 0.12f), listOf(cat.currentSpeed, cat.walkSpeed))
        // After its walk time it slows to its slowest walk, then sits.
        assertTrue(run(120) { sits() })
        assertEquals(0f, cat.currentSpeed)
        tap()
        assertEquals("Walk", cat.animator().current()?.animationName)
        assertEquals(0.12f, cat.currentSpeed)
        script.cancel()
        // After cancel the cat runs no browse script, so the tap's traced lines must carry the
        // severe message.
        assertTrue("severe: Cat.onMouseDown() Not a browse script" in trace { tap() }.joinToString())
    }
}
