/*
 * Tests drive the walking horse through a PartHost in 1/60 s frames. Each Run builds and starts a
 * host from command-line style options, exposes its horse and sprite, and advances frames until a
 * condition holds. The tests cover entering from the left, turning at the right edge and leaving
 * on the left, taps that lead to an exit, an idle timer that stops while play is paused, and the
 * tint under the conditions. The class has no teardown, so each test stops its own hosts.
 */
package app.torteren

import app.horsescript.ExitScript
import app.horsescript.PressReactionScript
import app.testing.trace
import host.HorsePiece
import host.Options
import host.PartHost
import host.Trace
import host.WALKING_TORTE_REN
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.ScriptSequence

/** The walking horse as the host holds it: area 100..700, open on the left, closed on the right. */
class WalkingTorteRenTest {
    private class Run(vararg args: String, billy: Boolean = false) {
        val host = PartHost("WalkingTorteRen", WALKING_TORTE_REN, Options(args.toList(), setOf("--start")))

        init {
            Trace.enabled = false
            // The conditions are set before start(), so the horse is built with them; the tint
            // test reads the result after a single frame.
            host.context.info.conditions.setEnabled(billy)
            host.start()
        }

        /**
         * Kotlin runs property initializers and init blocks in declaration order, so host.piece
         * already exists here because start() ran above.
         */
        val horse = (host.piece as HorsePiece).horse
        val sprite = horse.sprite

        /**
         * Runs at most seconds*60 frames, truncated (5.5 gives 330). It checks done before each
         * frame and once more after the last one.
         */
        fun until(seconds: Double, done: () -> Boolean): Boolean {
            repeat((seconds * 60).toInt()) {
                if (done()) return true
                host.advance(1 / 60.0)
            }
            return done()
        }

        fun tap() = host.input("tap", "")
    }

    @Test
    fun itWalksInFromTheOpenSideTurnsAtTheClosedOneAndAsksToLeaveAtTheOpenOne() {
        val run = Run()
        // 25 outside the left edge, facing right
        assertEquals(75f, run.sprite.screenX, 0.01f)
        assertEquals(2, run.sprite.direction)
        // Direction 2 changing to 1 is the turn at the closed right edge.
        assertTrue(run.until(20.0) { run.sprite.direction == 1 })
        // the turn began once its body (50 from its centre) crossed the closed edge at 700
        assertEquals(651f, run.sprite.screenX, 1f)
        // The horse is disposed once it has walked out at the open left side, back at 75.
        assertTrue(run.until(20.0) { run.horse.isDisposed })
        assertEquals(75f, run.sprite.screenX, 1f)
        run.host.stop()
    }

    @Test
    fun aTapReactsTheThirdWalksOnAndTheCountClearsAfterFiveQuietSeconds() {
        val run = Run()
        run.until(2.0) { false }
        run.tap()
        val reaction = run.sprite.script
        assertTrue(reaction is PressReactionScript)
        run.until(4.0) { false }
        run.tap()
        // A second tap four seconds later leaves the running reaction in place instead of starting
        // a new one.
        assertSame(reaction, run.sprite.script)
        run.until(1.0) { false }
        run.tap()
        // The third tap's exit shows only after one more frame.
        run.host.advance(1 / 60.0)
        assertTrue(run.sprite.script is ExitScript)
        run.host.stop()

        // A fresh run: the 5.5 quiet seconds exceed five, so the count clears and the next tap
        // starts a new reaction.
        val quiet = Run()
        quiet.tap()
        val first = quiet.sprite.script
        quiet.until(5.5) { false }
        quiet.tap()
        assertTrue(quiet.sprite.script is PressReactionScript)
        assertNotSame(first, quiet.sprite.script)
        quiet.host.stop()
    }

    @Test
    fun afterTenToFifteenMinutesItStepsThenWalksOutAndAPauseHoldsTheTimer() {
        val run = Run("--start", "place")
        val x = run.sprite.screenX
        run.until(60.0) { false }
        run.host.landscape.setPlay(false)
        // Sixteen paused minutes alone would pass the fifteen-minute limit, so a null script here
        // shows that the pause held the timer.
        run.until(16 * 60.0) { false }
        assertNull(run.sprite.script)
        run.host.landscape.setPlay(true)
        // 60 s before the pause plus 599 s after it is still too early; at most 301 s more gives
        // 960 played seconds.
        run.until(599.0) { false }
        assertNull(run.sprite.script)
        // trace collects the stdout lines printed while the frames run, so the start of StepScript
        // can be checked.
        val lines = trace { run.until(301.0) { run.sprite.script is ScriptSequence } }
        assertTrue(run.sprite.script is ScriptSequence)
        assertTrue(lines.any { it.endsWith("ScriptSequence starts StepScript") }, "$lines")
        // four steps on the spot, then the walk
        run.until(1.9) { false }
        // The 1.9 s of stepping leave screen x unchanged, and 0.5 s more moves it.
        assertEquals(x, run.sprite.screenX)
        run.until(0.5) { false }
        assertTrue(run.sprite.screenX != x)
        run.host.stop()
    }

    @Test
    fun underTheConditionsTheHorseIsTintedLikeBilly() {
        fun tint(billy: Boolean) = Run(billy = billy).run {
            host.advance(1 / 60.0)
            host.stop()
            // Only the first three components of the colour transform are compared.
            sprite.requestColorTransform().take(3)
        }
        assertEquals(listOf(1f, 1f, 1f), tint(false))
        assertEquals(listOf(0xBF / 255f, 0x92 / 255f, 0x60 / 255f), tint(true))
    }
}
