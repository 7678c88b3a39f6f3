// Stand-in for the host's sound: plays nothing; each start and pause is printed to the run's
// trace. It keeps its playing and paused state and its position, which runs on the simulated
// clock while it plays.
package app.sound

import time.Clock

class Sound(private var name: String) {
    var loop = 0
    var pan = 0f
    var volume = 1f
    private var playing = false
    private var paused = false

    /** Milliseconds played before the current stretch, and the clock time that stretch began. */
    private var playedMs = 0L
    private var since = 0L

    fun setName(name: String) { this.name = name }

    fun setLooping(looping: Boolean) { loop = if (looping) 1 else 0 }

    fun isPlaying() = playing && !paused

    /** Seconds played. */
    val position: Float
        get() = (playedMs + if (isPlaying()) Clock.now() - since else 0L) / 1000f

    fun setPaused(paused: Boolean) {
        if (paused == this.paused) return
        if (paused) {
            playedMs = (position * 1000).toLong()
            host.Trace.line("sound: $name paused")
        }
        since = Clock.now()
        this.paused = paused
    }

    fun play() {
        playing = true
        paused = false
        playedMs = 0L
        since = Clock.now()
        host.Trace.line("sound: $name" + (if (loop != 0) " (loop)" else "") + " vol=${"%.2f".format(volume)}" + (if (pan != 0f) " pan=${"%.2f".format(pan)}" else ""))
    }

    fun stop() { playing = false }

    fun setPlaying(playing: Boolean) {
        if (!playing) stop() else if (!isPlaying()) play()
    }

    fun release() = stop()

    fun dispose() = stop()
}
