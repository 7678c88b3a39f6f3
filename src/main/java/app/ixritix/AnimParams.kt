package app.ixritix

/**
 * How to play an animation on a track: NaN speed and mix take the script's own values. The sixth
 * is the mix (the transition clips queue theirs at 0.04 s, the dog fades its overlays with it).
 */
data class AnimParams @JvmOverloads constructor(
    val name: String,
    val loop: Boolean = false,
    val queue: Boolean = false,
    val flag: Boolean = false,
    val delay: Float = 0f,
    val mixDuration: Float = Float.NaN,
    val speed: Float = Float.NaN,
    val forceRestart: Boolean = false,
    val reversed: Boolean = false,
    val startAt: Float = Float.NaN,
    val endAt: Float = Float.NaN,
    val onEnd: Boolean = false,
)
