// Stand-in for the host's device metrics (app.device.MpMath): the stand-in host draws on no
// screen, so one density unit is one pixel.
package app.device

object MpMath {
    fun densityScale() = 1f
}
