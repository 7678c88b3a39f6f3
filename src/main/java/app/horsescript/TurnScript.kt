package app.horsescript

import app.horse.HorseSprite
import scripting.Script
import util.DirectionUtil

/** The horse turns round on the spot; it faces the other way after a second. */
class TurnScript(private val sprite: HorseSprite) : Script() {
    private var elapsed = 0L

    override fun onUpdate(dt: Long) {
        elapsed += dt
        // The direction flips once, in the same update that finishes, only after 1000 ms have
        // added up.
        if (elapsed < TURN_MS) return
        sprite.setDirection(DirectionUtil.opposite(sprite.direction))
        finish()
    }

    private companion object {
        const val TURN_MS = 1000L
    }
}
