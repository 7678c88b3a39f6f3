package app.interaction

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/** The time of a [container]'s sprites: a bound sprite is put in the container, where the host's frames advance it. */
class TimerFactory(private val container: Container) {
    fun bind(sprite: DisplayObject) {
        // A sprite already in the container is left as it is.
        if (sprite.parent !== container) container.addChild(sprite)
    }
}
