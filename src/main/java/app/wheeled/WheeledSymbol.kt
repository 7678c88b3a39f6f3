package app.wheeled

import app.streetlife.StreetLife
import app.util.MathUtil
import geom.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Sprite

/**
 * A wheeled actor of a street, built from the street life's library symbol [symbolName] at the
 * symbol scale [symbolScale]. prepare() readies it for a run along the street from the left edge
 * of the view; once started, its velocity eases toward its speed.
 */
abstract class WheeledSymbol(val streetLife: StreetLife, symbolName: String, symbolScale: Float) :
    WheeledActor(streetLife.landscapeView, streetLife.spriteTree.buildSymbol(symbolName), symbolScale) {
    /** The index of the sprite in [spriteNames]; -1 until one is chosen. */
    var variant = -1
    /**
     * Variant sprite names, indexed by variant; prepare() reads index max(variant, 0), so a
     * variant of -1 shows the first name.
     */
    var spriteNames = arrayOf(symbolName)

    /** The sprite shown instead of the variant's, where set. */
    var skin: String? = null

    /** The tint of the sprite. */
    var palette = 0xffffff

    /** The wheels' turn, in radians, per unit of speed and millisecond. */
    var turnRate = 0.0001f
    var sprite: Sprite? = null
        private set
    var shadow: Sprite? = null
        private set
    var label: String? = null
        private set
    var labelScale = 1f
        private set
    val landscapeVectorScale: Float
        get() = streetLife.getLandscapeVectorScale()

    private var maxSpeed = 40f
    private var accelerationRange = Vector2(0.1f)
    private var acceleration = 0f
    private val anchor = Vector2()
    private val maxSize = Vector2(Float.POSITIVE_INFINITY)
    private var wheelTurn = 0f

    /** The speed the symbol drives at, in units a second. */
    fun setMaxSpeed(value: Float) {
        maxSpeed = value
    }

    /** The share of the maximum speed that the velocity changes by in a second: one drawn from min..max a run. */
    fun setAccelerationRange(min: Float, max: Float) {
        accelerationRange = Vector2(min, max)
    }

    /** The point of the sprite that sits at the symbol's origin. */
    fun setAnchor(x: Float, y: Float) {
        anchor.x = x
        anchor.y = y
    }

    fun setSize(w: Float, h: Float) {
        width = w
        height = h
    }

    /** The sprite is shrunk to fit this width and the height below. */
    fun setMaxWidth(value: Float) {
        maxSize.x = value
    }

    fun setMaxHeight(value: Float) {
        maxSize.y = value
    }

    /** Chooses [variant]; the base keeps the one set. */
    open fun initVariant() {}

    protected open fun onReset() {}

    protected open fun addLabel() {}

    fun showLabel(text: String, scale: Float) {
        label = text
        labelScale = scale
    }

    /**
     * Readies the symbol for a run: the variant's sprite (or the skin), tinted and fitted into the
     * maximum size, and its shadow; the scale and the wheels; the speed; the subclass's reset and
     * label. It waits just off the left edge of the view.
     */
    fun prepare() {
        initVariant()
        val body = content as DisplayObjectContainer
        // A set skin wins over the variant; with no variant chosen, spriteNames[0] is used.
        val s = streetLife.spriteTree.createSprite(skin ?: spriteNames[maxOf(variant, 0)])
        s.pivotX = anchor.x
        s.pivotY = anchor.y
        s.color = palette
        // Shrinks but never enlarges: a 200x50 sprite with a maximum of 100 x infinity gets min(1,
        // 0.5, inf) = 0.5; the infinite defaults leave it at 1.
        val fit = minOf(1f, maxSize.x / s.width, maxSize.y / s.height)
        s.scaleX = fit
        s.scaleY = fit
        body.addChild(s)
        sprite = s
        shadow = streetLife.spriteTree.createSprite("shadow").also { body.addChild(it) }
        setScale(1f)
        bindParts(body)
        // Drawn once per run, so each run eases in at its own rate.
        acceleration = MathUtil.random(accelerationRange.x, accelerationRange.y)
        speed = maxSpeed
        vx = speed
        val size = Vector2()
        DisplayUtil.measure(body, size)
        // Measured after the sprite, shadow, scale and wheels are in place, so the offset covers
        // the whole body at the current scale.
        offsetX = size.x * scale
        worldX = leftX
        onReset()
        addLabel()
    }

    /**
     * Eases the velocity toward [speed] and moves by it over [dt] milliseconds; the wheels turn
     * with it at [turnRate]. Past the right edge of the view the symbol has exited.
     */
    fun updateMotion(dt: Float, speed: Float, turnRate: Float) {
        // The largest velocity change this frame. With acceleration 0.1, maxSpeed 40 and dt 16 ms,
        // step is 0.064, so easing from 0 to 40 takes 10 seconds.
        val step = acceleration * maxSpeed * dt / 1000f
        // coerceIn throws when -step > step, so acceleration and dt must not be negative.
        vx += (speed - vx).coerceIn(-step, step)
        worldX += vx * dt / 1000f
        // Radians per millisecond, applied in updateFrame.
        wheelTurn = vx * turnRate
        // doExited is called on every update past the right edge unless state is 2.
        if (worldX > rightX && state != 2) {
            doExited()
        }
    }

    /** Turns the wheels' rotating parts for [dt] milliseconds. */
    fun updateFrame(dt: Float) {
        frontRotatedPart?.let { it.rotation += wheelTurn * dt }
        rearRotatedPart?.let { it.rotation += wheelTurn * dt }
    }

    /** One step along the street: the motion toward the speed, then the wheels. */
    fun advance(deltaMs: Long) {
        // Eases toward the current speed field rather than maxSpeed, and uses the turnRate field.
        updateMotion(deltaMs.toFloat(), speed, turnRate)
        updateFrame(deltaMs.toFloat())
    }
}
