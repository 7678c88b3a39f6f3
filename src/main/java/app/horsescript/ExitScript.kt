package app.horsescript

import app.horse.HorseSprite
import scripting.Script
import util.DirectionUtil

/** Walks the horse on the way it faces, out of its area unless another script takes over first. */
class ExitScript(private val sprite: HorseSprite) : Script() {
    override fun onUpdate(dt: Long) {
        // dt is in ms: at walk speed 50 a 20 ms frame moves 1 unit. Never finishes by itself.
        sprite.move(DirectionUtil.sign(sprite.direction) * sprite.walkSpeed() * dt / 1000f)
    }
}
