package moon

import common.Config
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas

class MoonTest {
    private fun shadowOf(moon: Moon) = moon.getChildByName("shadow") as MovieClip

    /**
     * -1 means the shadow is hidden, as at full moon.
     */
    private fun Moon.shown() = shadowOf(this).let { if (it.isVisible) it.frame else -1 }

    @Test
    fun thePhaseShowsItsShadowFrame() {
        val moon = Moon(TextureAtlas())
        val shown = listOf(0f, 0.25f, 0.5f, 0.75f, 1f).map { moon.updateMoonPhase(it); moon.shown() }
        // New moon: the whole disc in shadow; full moon: no shadow; the quarters halfway.
        assertEquals(listOf(15, 7, -1, 7, 15), shown)
    }

    @Test
    fun debugTapsStepThePhaseAndWrap() {
        // Debug is on only while the moon is built and staged. Taps still step the phase after it
        // is cleared.
        Config.isDebug = true
        val moon = Moon(TextureAtlas())
        Stage().addChild(moon)
        Config.isDebug = false
        val frames = (1..21).map { moon.onTap.dispatch(RsMotionEvent(0f, 0f)); moon.shown() }
        // 0.05 a tap: full at the tenth, new again at the twentieth, and the next wraps to 0.
        assertEquals(listOf(13, -1, 15, 15), listOf(frames[0], frames[9], frames[19], frames[20]))
    }
}
