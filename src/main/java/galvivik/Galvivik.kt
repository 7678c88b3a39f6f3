/*
 * Makes a stationary creature that can be tapped and throws a burst of gift particles on each tap.
 * It ticks its ParticleSpawner along with itself and clears the spawner's container when the
 * creature exits or is disposed.
 */
package galvivik

import app.creature.Creature
import rs.lib.mp.pixi.RsMotionEvent
import world.CreatureContext

class Galvivik(creatureContext: CreatureContext) : Creature(creatureContext) {
    val spawner: ParticleSpawner
    init {
        tapEnabled = true
        canMove = false
        spawner = ParticleSpawner(this)
    }

    override fun doDispose() {
        // Disposes the particle container before the base disposal runs.
        spawner.releaseContainer()
        super.doDispose()
    }

    override fun doExited() {
        super.doExited()
        // Dropping the reference makes the next burst build a fresh container beside the galvivik.
        spawner.forgetContainer()
    }

    override fun doTap(e: RsMotionEvent) {
        super.doTap(e)
        burst()
    }

    override fun isDefaultState(): Boolean {
        return state === DEFAULT_STATE
    }

    override fun tick(ms: Long) {
        super.tick(ms)
        // Particles only move while the creature is ticked.
        spawner.tick(ms)
    }

    fun burst() {
        spawner.spawnParticles()
    }
}
