package galvivik

import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

/**
 * One piece of a burst, shown by [displayObject]: it flies from its position at its velocity
 * (pixels per millisecond; negative [vy] is up), falls back under gravity scaled by its [weight]
 * and the spawner's size scale, turns by [spin] radians a millisecond, and ends when it comes
 * down to [floorY]: it leaves the scene and the spawner's list.
 */
class Particle(private val spawner: ParticleSpawner, val displayObject: DisplayObject) {
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var weight = 1f
    /**
     * Random spin between -0.005 and 0.005 radians a millisecond.
     */
    var spin = (Random.nextFloat() - 0.5f) * 0.01f
    var rotation = 0f
    var floorY = 0f
    var isBox = false
    var isStripe = false
    var isAlive = false
        private set

    fun start() {
        isAlive = true
        spawner.addParticle(this)
        show()
    }

    fun tick(ms: Long) {
        // At weight 1 and size scale 1, a 16 ms tick adds 0.016 to vy.
        vy += GRAVITY * weight * spawner.sizeScale * ms
        x += vx * ms
        y += vy * ms
        rotation += spin * ms
        show()
        // Only a falling particle ends, so one launched from at or below floorY survives its rise.
        if (vy > 0f && y >= floorY) {
            isAlive = false
            spawner.removeParticle(this)
            // The display object is disposed here, so the particle must not be ticked afterwards.
            displayObject.dispose()
        }
    }

    private fun show() {
        displayObject.x = x
        displayObject.y = y
        displayObject.rotation = rotation
    }

    companion object {
        /** Pixels per millisecond gained downward each millisecond, at weight 1. */
        const val GRAVITY = 0.001f
    }
}
