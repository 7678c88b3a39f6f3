/*
 * Base for landscape actors on wheels. It finds wheel display objects by name hash and keeps a
 * pixel-scaled scale along with its inverse. Every write to state dispatches an ActorStateEvent,
 * and sounds are played panned by screen position. The context listener is attached on stage add
 * and removed on stage remove, and it retints the content by camera depth when the light or the
 * whole context changes. Subclasses hook into onActivated, onTapped and onPressed.
 */
package app.wheeled

import hashing.Hashing
import yo.lib.mp.gl.landscape.core.LandscapeView
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.ColorUtil
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

abstract class WheeledActor(landscapeView: LandscapeView, dob: DisplayObject, private val baseScale: Float = 1f) :
    LandscapeActor(landscapeView, dob) {
    protected var frontWheel: DisplayObject? = null
        private set

    protected var frontRotatedPart: DisplayObject? = null
        private set

    protected var rearWheel: DisplayObject? = null
        private set

    protected var rearRotatedPart: DisplayObject? = null
        private set

    /**
     * NaN until setScale receives a number; then it is 1 / scale.
     */
    protected var inverseScale = Float.NaN
        private set

    private var pressed = false

    /**
     * Horizontal margin beyond the view edges, see [leftX] and [rightX].
     */
    var offsetX = 0f
        protected set

    val dispatcher = EventDispatcher()

    var cachedValue = Float.NaN

    val rightX: Float
        get () = landscapeView.width + offsetX

    val leftX: Float
        get () = -offsetX

    var speed = Float.NaN

    private var scale = Float.NaN

    /**
     * Every write dispatches an event, even one with an unchanged value. start sets 0, the initial
     * value and resetToIdle give 1, and doExited sets 2.
     */
    open var state = 1
        set(value) {
            val oldState = field
            field = value
            dispatcher.dispatch(ActorStateEvent(this, value, oldState))
        }

    protected open fun onActivated() {
    }

    protected open fun onTapped() {
    }

    protected open fun onPressed() {
    }

    /**
     * Assumes every onChange payload is a LandscapeContextDelta; any other payload makes the cast
     * throw.
     */
    private val contextListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            onContextChanged(value.payload as LandscapeContextDelta)
        }
    }

    private val sizeFactor: Float

    init {
        sizeFactor = 1f
        setInteractive(true)
    }

    /**
     * Rotated parts are bound only once setScale has set a scale, so setScale must come first.
     * Each starts as its wheel, and a non-empty wheel container replaces it with its "rotatedPart"
     * child, or with null if that child is missing.
     */
    protected fun bindParts(container: DisplayObjectContainer) {
        frontWheel = container.children.firstOrNull { it.nameHash == Hashing.hash("wheel1") }
        rearWheel = container.children.firstOrNull { it.nameHash == Hashing.hash("wheel2") }
        if (!scale.isNaN()) {
            frontRotatedPart = frontWheel
            frontWheel?.takeIf { it is DisplayObjectContainer && it.children.size != 0 }?.let {
                frontRotatedPart = (it as DisplayObjectContainer).children.firstOrNull { child ->
                    child.nameHash == Hashing.hash(
                        "rotatedPart"
                    )
                }
            }
            rearRotatedPart = rearWheel
            rearWheel?.takeIf { it is DisplayObjectContainer && it.children.size != 0 }?.let {
                rearRotatedPart = (it as DisplayObjectContainer).children.firstOrNull { child ->
                    child.nameHash == Hashing.hash(
                        "rotatedPart"
                    )
                }
            }
        }
    }

    override fun setScale(value: Float) {
        if (value.isNaN()) {
            scale = Float.NaN
            inverseScale = Float.NaN
        } else {
            // Example: a value of 0.5 with pixelScale 2 and baseScale 1 gives scale 1 and
            // inverseScale 1. A NaN value clears both fields without changing the displayed scale.
            scale = value * (landscapeView.pixelScale() * baseScale)
            inverseScale = 1 / scale
            super.setScale(scale)
        }
    }

    /** The pointers pressing the actor: one while it is held. */
    fun countActive(): Int = if (pressed) 1 else 0

    /**
     * Throws if the context has no sound manager. A name without a slash gets the "core/" prefix,
     * so "horn" becomes "core/horn".
     */
    fun playSound(name: String, volume: Float) {
        val path = if (!name.contains("/")) "core/" + name else name
        // pan runs from -1 at the left edge to 1 at the right edge
        checkNotNull(landscapeView.context.soundManager()).play(
            path,
            volume * sizeFactor, screenX / landscapeView.width * 2 - 1
        )
    }

    override fun doExited() {
        state = 2
    }

    override fun doMotion(e: RsMotionEvent) {
        super.doMotion(e)
        when (e.action()) {
            // Action 0 marks the actor pressed and action 1 releases it; countActive reads that
            // flag.
            0 -> {
                pressed = true
                onPressed()
            }

            1 -> {
                pressed = false
                if (!isDragged()) {
                    e.consumed = false
                }
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tint is applied right away so the actor matches the current light before any change
        // event arrives.
        context.onChange.add(contextListener)
        onActivated()
        applyColorTint()
    }

    override fun doStageRemoved() {
        context.onChange.remove(contextListener)
        super.doStageRemoved()
    }

    override fun doTap(e: RsMotionEvent) {
        onTapped()
    }

    protected open fun onContextChanged(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            applyColorTint()
        }
    }

    protected open fun resetToIdle() {
        vx = 0f
        state = 1
    }

    open fun start() {
        // A repeated start dispatches no second event.
        if (state == 0) return
        state = 0
    }

    protected open fun applyColorTint() {
        // The depth fraction drives the tint. For example, worldZ 250 with maxZ 1000 gives 0.25.
        val k = worldZ / landscapeView.camera().maxZ
        val colorTransform = content.requestColorTransform()
        ColorUtil.tint(context, colorTransform, k)
        content.applyColorTransform()
    }
}
