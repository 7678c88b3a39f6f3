package app.horsescript

import app.horse.HorseSprite
import scripting.Script

/** The horse stops and shows its reaction to a press, clip [mode] of its set, for a duration in ms. */
class PressReactionScript(private val sprite: HorseSprite) : Script() {
    private var mode = 0
    private var duration = 0
    private var elapsed = 0L

    fun setMode(mode: Int) {
        this.mode = mode
    }

    fun setDuration(ms: Int) {
        duration = ms
    }

    override fun onStart() = sprite.showClip(mode)

    override fun onUpdate(dt: Long) {
        elapsed += dt
        // elapsed only grows, so a duration of 0 finishes on the first update.
        if (elapsed >= duration) finish()
    }

    /**
     * Returns the horse to its first clip.
     */
    override fun onFinish() = sprite.showClip(0)
}
