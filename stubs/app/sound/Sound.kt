// Stand-in for the host's sound: plays nothing; each start is printed to the run's trace.
package app.sound

class Sound(private var name: String) {
    var loop = 0
        private set
    var pan = 0f
        private set
    var volume = 1f
        private set
    var isPlaying = false
        private set

    fun setName(name: String) { this.name = name }

    fun setLoop(loop: Int) { this.loop = loop }

    fun setPan(pan: Float) { this.pan = pan }

    fun setVolume(volume: Float) { this.volume = volume }

    fun setPaused(paused: Boolean) { isPlaying = !paused }

    fun play() {
        isPlaying = true
        host.Trace.line("sound: $name" + (if (loop != 0) " (loop)" else "") + " vol=${"%.2f".format(volume)}")
    }

    fun stop() { isPlaying = false }

    fun setPlaying(playing: Boolean) {
        if (!playing) stop() else if (!isPlaying) play()
    }

    fun release() = stop()

    fun dispose() = stop()
}
