/*
 * Fits a bike clip onto a Man and keeps its lighting and speed in step with him. mount reskins the
 * body, inserts the clip into the armature, and moves the lamp onto the man, along with a new head
 * light when a landscape view exists. It then hooks landscape light changes, taps and disposal.
 * applySpeed sets the man's speed and derives the animation time scale and wheelRotation, which
 * BikeBehavior reads each update. When the man is disposed, disposeListener unhooks all three
 * listeners.
 */
package bikes

import geom.Vector2
import people.Man
import people.SmallMan
import rs.core.event.DeltaEvent
import rs.core.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import hashing.Hashing
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI

class BikeController(
    private val spriteTree: SpriteTree,
    private val landscapeView: LandscapeView?,
    private val man: Man,
    val mc: Container
    ) {
    /**
     * Counts taps; tick % 3 chooses the speed step the next tap applies.
     */
    private var tick: Int = 0
    private val lamp: DisplayObject

    private var scale: Float = 1f

    var wheelRotation: Float = 1f

    private var headLight: DisplayObject? = null

    init {
        lamp = mc.getChildByName("lamp")
    }

    fun mount() {
        if (man is SmallMan) {
            scale = .95f
            mc.scaleX = .7214391f
            mc.scaleY = .7214391f
        }

        val body = man.getBody()
        body.setSkin("Bike")
        body.setAnimation("default")
        mc.x = 0f
        mc.y = 0f

        val skin = body.armature
        val legRight = skin.getSlot("LegRight").getDisplay()
        val container = skin.getContainer()
        // Inserted right after the right leg's display, so the bike draws above that leg.
        container.addChildAt(mc, container.children.indexOf(legRight) + 1)

        // move the lamp from the bike clip into the man's coordinate space
        val lampScreen = mc.getChildByName("lamp")
        // state serves as the in-place buffer for both conversions, so the lamp keeps its screen
        // position after moving into the man.
        val state = Vector2(lampScreen.x, lampScreen.y)
        val pstate = mc.localToGlobal(state, state)
        val pState = man.globalToLocal(pstate, pstate)
        lampScreen.x = pState.data[0]
        lampScreen.y = pState.data[1]
        man.addChild(lampScreen)

        if (landscapeView != null) {
            // Fixed head-light offset in bike-clip units, scaled by scaleFactor and converted to
            // man space the same way as the lamp.
            state.data[0] = man.scaleFactor * -47.5f
            state.data[1] = man.scaleFactor * -82f
            val pstate1 = mc.localToGlobal(state, state)
            val pState1 = man.globalToLocal(pstate1, pstate1)
            val headLight = spriteTree.createSprite("HeadLight")
            headLight.scaleX = man.scaleFactor
            headLight.scaleY = man.scaleFactor
            headLight.x = pState1.data[0]
            headLight.y = pState1.data[1]
            headLight.name = "head_light"
            headLight.alpha = .7f
            man.addChild(headLight)
            this.headLight = headLight
        }

        updateLamp()

        val bells = ArrayList<String>()
        for (i in 0 until 2) {
            bells.add("bike_bell-${Hashing.formatIndex(i + 1)}")
        }
        man.sounds = bells.toTypedArray()

        val landscape = landscapeView
        if (landscape != null) {
            landscape.context?.onChange?.add(deltaListener)
        }

        man.onDisposed.add(disposeListener)
        man.onTap.add(tapListener)
    }

    fun applySpeed(speed: Float) {
        man.speed = speed
        val scaleK = 1f / man.scale

        val manScaleK = scaleK / man.scaleFactor

        // Example: speed 2, man.scale 1 and scaleFactor 2 give manScaleK 0.5, so timeScale is
        // 3.81. With mc.scaleX and scale both 1, wheelRotation is -2 * 0.5 * PI / 180, about
        // -0.0175.
        man.getBody().armature.getAnimation().timeScale = 3.81f * speed * (manScaleK)
        wheelRotation = ((-speed) * manScaleK / mc.scaleX * scale * PI / 180).toFloat()
        man.updateMotion()
    }

    protected fun updateLamp() {
        val landscape = this.landscapeView
        if (landscape == null) return
        // The man's depth relative to the camera depth sets how updateColorTransform tints the
        // lamp and head light.
        val parallax =  man.worldZ / landscape.getCamera().depth
        val info = landscape.context.lights
        val headLight = this.headLight
        if (headLight != null) {
            headLight.isVisible = info.isOn()
            val transform = headLight.requestColorTransform()

            landscape.context.updateColorTransform(transform, parallax, "light")
            headLight.applyColorTransform()
        }
        // The head light shows only while lights are on; the lamp uses "light" weighting then and
        // "ground" otherwise.
        val weight = if (info.isOn()) "light" else "ground"
        val transform = lamp.requestColorTransform()
        landscape.context.updateColorTransform(transform, parallax, weight)
        lamp.applyColorTransform()
    }

    private val disposeListener = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent) {
            man.onTap.remove(tapListener)
            man.onDisposed.remove(this)
            landscapeView?.context?.onChange?.remove(deltaListener)
        }
    }

    private val deltaListener = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.light) {
                updateLamp()
            }
        }
    }

    private val tapListener = object : EventListener<RsMotionEvent> {
        override fun onEvent(value: RsMotionEvent) {
            // Steps cycle half, half, four times: from speed 4, taps give 2, then 1, then 4 again,
            // so three taps restore the speed.
            val v1 = if (tick % 3 == 0) man.speed / 2f else 0f
            val v2 = if (tick % 3 == 1) man.speed / 2f else v1
            val v = if (tick % 3 == 2) man.speed * 4 else v2

            applySpeed(v)
            tick++
        }
    }
}
