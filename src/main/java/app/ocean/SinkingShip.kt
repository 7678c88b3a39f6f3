/*
 * An ocean actor that sinks with a sound and a splash. When it is added, splash creation is posted
 * to the thread controller. Joining the stage starts a one-shot sinking sound, and leaving the
 * stage releases it. SinkingState.advance moves the view on each step and calls onSinkStart once
 * elapsed passes half of startLevel. While the vessel is sinking, advance calls updateSinking,
 * which times the sinking by the sound's position or by the clock and finishes the state once that
 * time passes 3.
 */
package app.ocean

import app.effect.Life
import app.effect.SplashEffect
import geom.Vector2
import platform.Platform
import app.sound.Sound
import app.sound.SoundLoader
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SinkingShip(life: Life, symbolName: String, info: SeaActor.Companion.Data) : OceanActor(life, symbolName, info) {
    /**
     * Set only by initSplash, so reading it before the posted task runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var splash: SplashEffect
    private var sinkSound: Sound? = null

    init {
        isSinkable = true
    }

    private fun initSplash() {
        splash = SplashEffect(context.threadController, this)
        addChild(splash)
        splash.distance = 200f
        splash.appearance.alpha = 1f
        splash.intensity = 1f
        splash.appearance.setRotationRange(0f, 45f)
        splash.appearance.scale = 0.7f
    }

    override fun doAdded() {
        super.doAdded()
        // The splash is built on a later dispatcher pass rather than here; updateSinking and
        // advance read splash, so they must not run before it exists.
        this.context.threadController.post { this.initSplash() }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Throws IllegalStateException if the landscape has no sound context or the context has no
        // sound manager.
        val ctx = checkNotNull(checkNotNull(this.landscapeView.getSoundContext()).soundManager)
        val sound = SoundLoader.create(ctx, "sound/ocean/ys_sinking.ogg")
        sound.setLooping(false)
        sound.volume = 0.4f
        sound.play()
        this.sinkSound = sound
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.sinkSound?.release()
        this.sinkSound = null
    }

    override fun createState(): SeaActor.State = SinkingState(this)

    override fun onSinkStart(taskIndex: Int) {
        // When onSinkStart runs while not sinking, the sinking flag is set false before the base
        // class handles the task; the sink sound plays on, its position timing the sinking.
        if (!this.isSinking) {
            isSinking = false
        }
        super.onSinkStart(taskIndex)
    }

    class SinkingState(private val vessel: SinkingShip) : State(vessel) {
        private var elapsed: Float = 0f
        private var startLevel: Float = 1f

        override fun onStarted() {
            super.onStarted()
            // Captures the vessel's level when the state starts. advance compares elapsed against
            // half of this value.
            this.startLevel = this.vessel.level
        }

        override fun updateSinking(now: Long, dt: Float) {
            val sound = this.vessel.sinkSound
            // The sound's position times the sinking while the sound plays. Otherwise the time is
            // the seconds since the vessel's startTime.
            val sinkTime = if (sound != null && sound.isPlaying()) {
                sound.position
            } else {
                (now - this.vessel.startTime) * 0.001f
            }
            // The splash starts once, the first time the sinking time passes 0.8.
            if (sinkTime > 0.8f) {
                if (!this.vessel.splash.isRunning()) {
                    this.vessel.splash.start()
                }
            }
            // t reaches 1 at a sinking time of 1.5, and the state finishes when t passes 2, at 3.
            val t = sinkTime / 1.5f
            if (t > 2.0f) {
                super.finish()
                return
            }
            val clampedT = min(t, 1f)
            // Example: a sinking time of 0.375 gives t = 0.25 and sqT = 0.5, so bob = sin(1.25π) ·
            // 0.25 · 1.8 ≈ -0.32.
            val sqT = sqrt(clampedT.toDouble()).toFloat()
            val angle = sqT.toDouble() * 15.707963267948966 / 2
            val lean = cos(angle) * 15.707963267948966 * sqT.toDouble() / 4 + sin(angle)
            val bob = sin(PI.toFloat() * sqT * 2.5f) * clampedT * 1.8f
            view.content.y += bob * dt
            view.content.rotation += (lean.toFloat() * 0.5f) * sqT
            // The horizontal wind drift fades linearly to zero as clampedT reaches 1.
            view.vx = this.vessel.getWind() * (1f - clampedT)
        }

        override fun advance(now: Long) {
            this.elapsed += now * 0.001f
            val time = Platform.now()
            val cH = this.view.height / this.view.scale
            this.vessel.splash.setTime(this.elapsed)
            this.applyMotion(now, time, cH)
            // fall rises from 0 to 1 as elapsed goes from 0 to 3, and the added drop is (1 -
            // fall)² · cH. For example, an elapsed of 1.5 adds 0.25 · cH.
            val fall = min(max(this.elapsed / 3.0f, 0f), 1f)
            this.view.content.y += ((1f - fall).pow(2) * cH)
            if (this.vessel.isSinking) {
                this.updateSinking(time, cH)
            } else if (this.elapsed > (this.startLevel * 0.5f)) {
                this.vessel.onSinkStart(1)
            }
            if (this.vessel.floating) {
                // The screen position is divided by the camera bounds, so the renderer gets
                // coordinates as fractions of the camera's width and height.
                val pos = Vector2(this.view.screenX, this.view.screenY)
                pos.data[0] = (pos.data[0] / this.vessel.scene.camera.bounds.width)
                pos.data[1] = (pos.data[1] / this.vessel.scene.camera.bounds.height)
                this.renderer.render(this.vessel.scene.camera, pos, this.viewScale)
            }
        }
    }
}
