package app.horsescript

import app.horse.HorseSprite
import kotlin.math.abs
import kotlin.math.sign
import scripting.Script

/** Moves the horse up or down to a target world y at a speed level (times the walking speed); ends there. */
class VerticalMoveScript(private val sprite: HorseSprite) : Script() {
    private var level = 1
    private var targetY = 0f

    fun setSpeedLevel(level: Int) {
        this.level = level
    }

    fun setTargetY(y: Float) {
        targetY = y
    }

    override fun onUpdate(dt: Long) {
        val dy = targetY - sprite.worldY
        // Level 2 at walk speed 50 and a 100 ms frame gives a step of 10 units.
        val step = level * sprite.walkSpeed() * dt / 1000f
        if (abs(dy) > step) {
            sprite.move(0f, dy.sign * step)
            return
        }
        // The last move covers only what is left, so the horse stops on targetY without overshoot.
        sprite.move(0f, dy)
        finish()
    }
}
