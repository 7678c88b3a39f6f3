package app.horsescript

import app.horse.HorseSprite
import scripting.Script

/** The horse ([sprite]) takes [steps] steps on the spot, half a second each. */
class StepScript(sprite: HorseSprite) : Script() {
    var steps = 1
    private var elapsed = 0L

    override fun onUpdate(dt: Long) {
        elapsed += dt
        // With 3 steps it ends once 1500 ms have passed; 0 steps ends on the first update. The
        // horse is not moved.
        if (elapsed >= steps * STEP_MS) finish()
    }

    private companion object {
        const val STEP_MS = 500L
    }
}
