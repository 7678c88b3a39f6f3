// Stand-in for the host's skeleton loader: the art is missing, so the load finishes at once with
// a blank placeholder skeleton.
package rs.lib.mp.spine

import rs.core.task.Task

class SpineLoadTask(
    private val renderer: Any?,
    private val manager: Any?,
    private val path: String,
    private val atlasName: String?,
    private val skeletons: Array<String>?,
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        obj = SpineObject(renderer, manager).apply { setLoaded(path) }
        done()
    }
}
