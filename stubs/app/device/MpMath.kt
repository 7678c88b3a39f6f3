// Stand-in for the host's device metrics: the screen's density scale (pixels per density unit).
package app.device

object MpMath {
    fun densityScale(): Float = 1f
}
