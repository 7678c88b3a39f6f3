package app.horsescript

import app.horse.HorseSprite
import kotlin.math.abs
import kotlin.math.sign
import scripting.Script
import util.DirectionUtil

/** Walks the horse to a target x, turned towards it, at its walking speed; ends there. */
class WalkScript(private val sprite: HorseSprite) : Script() {
    private var targetX = 0f

    fun setTargetX(x: Float) {
        targetX = x
    }

    override fun onStart() {
        val dx = targetX - sprite.screenX
        // At dx 0 the facing is kept.
        if (dx != 0f) sprite.setDirection(DirectionUtil.directionOf(dx))
    }

    override fun onUpdate(dt: Long) {
        val dx = targetX - sprite.screenX
        // At walk speed 50 a 40 ms frame gives a step of 2 units.
        val step = sprite.walkSpeed() * dt / 1000f
        if (abs(dx) > step) {
            sprite.move(dx.sign * step)
            return
        }
        // The last move covers only the rest, landing on targetX exactly.
        sprite.move(dx)
        finish()
    }
}
