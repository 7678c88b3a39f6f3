package app.symbol

import app.carriage.CarriageSkins
import app.device.MpMath
import geom.Vector2
import app.palette.PaletteFactory
import app.street.StreetLife
import hashing.Hashing
import app.util.MathUtil
import app.wheeled.WheeledSymbol
import kotlin.math.PI
import kotlin.random.Random
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent

/**
 * A street carriage drawn as a wheeled symbol with a random skin and palette, capped at 85 by
 * 11.975. When it is added to the stage, it turns its sprite and shadow by separate random angles,
 * measures its content to set its size, and widens the hit rectangle to a minimum tap size. Its
 * label is "baby-" plus a formatted random index. Each tick advances it only while countActive()
 * returns zero.
 */
class CarriageSymbol(streetLife: StreetLife): WheeledSymbol(streetLife, "CarriageSymbol", 0.35f) {
    private var tapCount = 0

    init {
        setMaxWidth(85f)
        setMaxHeight(11.975f)
        skin = MathUtil.randomItem(CarriageSkins.all)
        palette = PaletteFactory.create()
    }

    override fun doDispose() {
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // A random angle in degrees is turned into radians, so each rotation falls between 0 and
        // 2π.
        checkNotNull(sprite).rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()
        checkNotNull(shadow).rotation = (Random.nextFloat() * 360 * PI / 180.0).toFloat()
        var density = MpMath.densityScale()
        var minHitSize = 30

        val minHitHeight = (MpMath.densityScale() * minHitSize).toInt()
        val size = Vector2()
        DisplayUtil.measure(this.content, size)
        width = size.data[0] * scale
        height = size.data[1] * scale

        // The hit area is never smaller than 30 density units in either direction
        size.data[0] = Math.max(size.data[0], (density * minHitSize).toInt() / scale)
        // Dividing by scale gives local units; with density 2 and scale 0.5, the minimum is 60 /
        // 0.5 = 120 local units, which shows as 60 pixels.
        size.data[1] = Math.max(size.data[1], minHitHeight / scale)

        // The hit area is centred horizontally and extends upward from the origin, so the origin
        // sits at its bottom centre.
        setHitRect(Rectangle(-size.data[0]/2f, -size.data[1], size.data[0], size.data[1]))
    }

    override fun doTap(e: RsMotionEvent) {
        super.doTap(e)
        tapCount++
    }

    override fun onReset() {
    }

    override fun addLabel() {
        val n = MathUtil.randomBetween(1, 10)
        showLabel("baby-" + Hashing.formatIndex(n), 0.7f)
    }

    override fun tick(deltaMs: Long) {
        super.tick(deltaMs)
        if (countActive() == 0) {
            advance(deltaMs)
        }
    }
}
