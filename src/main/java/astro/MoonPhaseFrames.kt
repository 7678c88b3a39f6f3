package astro

import kotlin.math.abs
import kotlin.math.roundToInt

/** Which of the moon's sixteen phase-shadow frames shows a phase. */
object MoonPhaseFrames {
    /**
     * The frame index for [phase] in 0..1 (0 and 1 the new moon, 0.5 the full moon): 0 at the new
     * moon, one more for each sixteenth of the disc that is lit, and -1 when the moon is full and
     * no shadow shows.
     */
    fun indexFor(phase: Float): Int {
        // Phase 0.25 gives lit 0.5 and index 8; 0.47 gives 0.94 and 15; 0.5 gives 16, which is
        // mapped to -1.
        val lit = 1f - abs(1f - 2f * phase)
        val index = (lit * 16).roundToInt()
        return if (index > 15) -1 else index
    }
}
