package app.symbol

import host.Trace
import host.streetLife
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext

class CarriageSymbolTest {
    @Test
    fun itIsLabelledHitAtLeast30UnitsWideAndStandsWhileHeld() {
        Trace.enabled = false
        // The symbol is prepared before it joins a stage and started only after it is on one.
        val carriage = CarriageSymbol(streetLife(LandscapeContext(ThreadController())))
        carriage.prepare()
        Stage().addChild(carriage)
        carriage.start()
        // The label is "baby-" and a two-digit number from 01 to 10.
        assertTrue(carriage.label!!.matches(Regex("baby-(0[1-9]|10)")), carriage.label)
        // The blank art is 64 units at the scale 0.35: the hit area is widened to 30 on screen.
        assertEquals(30f, carriage.hitRect.width * carriage.scale, 0.01f)
        assertEquals(30f, carriage.hitRect.height * carriage.scale, 0.01f)
        val xs = arrayListOf(carriage.worldX)
        // -1 sends no event, so the first second is free movement; 0 then presses and 1 releases,
        // each followed by one second.
        for (action in listOf(-1, 0, 1)) {
            if (action >= 0) carriage.dispatchMotion(RsMotionEvent(0f, 0f, action))
            carriage.tick(1000)
            xs.add(carriage.worldX)
        }
        // It goes, stands while pressed, and goes again once released.
        assertTrue(xs[1] > xs[0])
        assertEquals(xs[1], xs[2])
        assertTrue(xs[3] > xs[2])
    }
}
