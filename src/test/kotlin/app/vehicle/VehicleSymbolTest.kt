/*
 * Tests the street's vehicle symbols directly, without a host. Each test builds a symbol on a
 * fresh streetLife, prepares and starts it by hand, and ticks it in steps of milliseconds. They
 * check how taps change the speed and how the velocity eases toward it, how riders are seated and
 * disposed, and that the bike moves only between start and leaving the view.
 */
package app.vehicle

import host.Trace
import host.streetLife
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import people.Man
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext

class VehicleSymbolTest {
    /**
     * Trace is switched off after the street life is built.
     */
    private fun street() = streetLife(LandscapeContext(ThreadController())).also { Trace.enabled = false }

    @Test
    fun tapsHalveHalveThenQuadrupleTheVelocityAndItEasesThere() {
        val bike = HarleySymbol(street())
        bike.prepare()
        bike.start()
        val speeds = (1..3).map {
            bike.onTap.dispatch(RsMotionEvent(0f, 0f))
            bike.speed
        }
        // Each tap starts from the velocity, still 204: no frame has eased it yet.
        assertEquals(listOf(102f, 102f, 816f), speeds)
        // A fourth tap halves again to 102 before any tick.
        bike.onTap.dispatch(RsMotionEvent(0f, 0f))
        val x = bike.worldX
        bike.tick(1000)
        // Toward 102 by at most 0.15 of the maximum speed in the second.
        assertTrue(bike.vx in 204f - 0.15f * 204..204f - 0.06f * 204, "${bike.vx}")
        assertTrue(bike.worldX > x)
    }

    @Test
    fun seatingAnotherManDisposesTheOneBeforeAndTheRidersGoWithTheBike() {
        val bike = VespaSymbol(street())
        val men = List(3) { Man() }
        bike.seatDriver(men[0])
        // Seating a second driver disposes the first one.
        bike.seatDriver(men[1])
        bike.seatPassenger(men[2])
        assertEquals(listOf(true, false, false), men.map { it.isDisposed })
        // The riders sit at -30 and -60 scaled by 0.35, giving -10.5 and -21.
        assertEquals(listOf(-30f * 0.35f, -60f * 0.35f), listOf(men[1].worldX, men[2].worldX))
        bike.dispose()
        assertEquals(listOf(true, true, true), men.map { it.isDisposed })
    }

    @Test
    fun itMovesOnlyWhileStartedAndStopsOnceOutOfTheView() {
        val bike = HarleySymbol(street())
        bike.prepare()
        val x = bike.worldX
        // Before start() a tick leaves worldX unchanged.
        bike.tick(1000)
        assertEquals(x, bike.worldX)
        bike.start()
        repeat(10) { bike.tick(1000) }
        // After ten seconds the state is 2, and a further tick no longer moves the bike.
        assertEquals(2, bike.state)
        val out = bike.worldX
        bike.tick(1000)
        assertEquals(out, bike.worldX)
    }
}
