package app.street.vehicle

import app.street.StreetLife
import app.util.MathUtil
import kotlin.math.PI
import kotlin.math.sin

/**
 * A sports car, or a posh one in its own paint. A jumping one hops as it goes: each hop covers a
 * share of the view's width drawn from [jumpDxRange].
 */
class SportsCar(streetLife: StreetLife) : Car(streetLife, "SportsCar", "sports", "sports-posh") {
    var isPoshCar = false
    var isJumping = false
    val jumpDxRange = Range()
    /**
     * NaN until the first hop, so the first tick while going starts one.
     */
    private var jumpStartX = Float.NaN
    private var jumpDx = 0f

    class Range(var min: Float = 0f, var max: Float = 0f) {
        fun set(min: Float, max: Float) {
            this.min = min
            this.max = max
        }
    }

    override fun initVariant() {
        variant = if (isPoshCar) 1 else 0
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Hops only while jumping and going; otherwise worldY keeps its last value.
        if (!isJumping || state != 0) return
        // A new hop starts once the car is jumpDx past the last start; e.g. a range of 0.1 to 0.2
        // on an 800-wide view gives hops of 80 to 160.
        if (jumpStartX.isNaN() || worldX - jumpStartX >= jumpDx) {
            jumpStartX = worldX
            jumpDx = MathUtil.random(jumpDxRange.min, jumpDxRange.max) * landscapeView.width
        }
        // Up and down again over the hop, as high as a fifth of its length.
        worldY = sin((worldX - jumpStartX) / jumpDx * PI).toFloat() * jumpDx / 5
    }
}
