package scene

import rs.lib.mp.pixi.DisplayObject

/** Told of each display object a spawner adds to the scene. */
fun interface SpawnListener {
    /**
     * Called once for each object the spawner adds.
     */
    fun onSpawn(d: DisplayObject)
}
