// Stand-in for the host's downloading skeleton loader: the art is missing, so the load finishes at
// once with a blank placeholder skeleton.
package yo.lib.mp.gl.landscape.core

import rs.core.task.Task
import rs.lib.mp.spine.SpineObject

class SpineDownloadForLandscapeTask(
    private val landscape: Any?,
    private val atlasName: String?,
    private val atlasPages: Array<String>?,
    private val path: String,
    private val flags: Int,
) : Task() {
    var obj: SpineObject? = null
        private set

    override fun doStart() {
        obj = SpineObject().apply { setLoaded(path) }
        done()
    }
}
