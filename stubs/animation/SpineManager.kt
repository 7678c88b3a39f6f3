// Stand-in for the host's spine manager of a landscape part: holds the play state.
package animation

class SpineManager {
    var isPlay = true

    fun dispose() {}
}

object SpineManagerProvider {
    fun create(stage: Any?) = SpineManager()
}
