/*
 * Draws a moon from a back sprite, a body sprite fixed to the last of 16 phase frames, and a
 * slightly enlarged shadow movie clip over the same frames. updateMoonPhase maps a phase value to
 * a shadow frame through MoonPhaseFrames and hides the shadow when the returned index is negative.
 * In debug builds, taps on the moon step the phase so it can be checked by hand.
 */
package moon

import common.Config
import astro.MoonPhaseFrames
import interaction.TapWatcher
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import hashing.Hashing

class Moon(atlas: TextureAtlas) : DisplayObjectContainer() {
    /**
     * Only changed by the debug tap listener.
     */
    private var phase = 0f
    private val tapWatcher: TapWatcher
    private val back: Sprite
    val body: Sprite
    private val shadow: MovieClip
    private val tapListener: TapWatcher.Listener

    init {
        this.setName("Moon")
        tapWatcher = TapWatcher()
        if (Config.isDebug) {
            this.setInteractive(true)
        }
        val list = ArrayList<Texture>()
        // All 16 frames, 0 to 15, must exist in the atlas, and any missing frame throws.
        for (i in 0..15) {
            val texture = atlas.findTexture("moon_phase_" + Hashing.formatIndex(i))
                ?: throw IllegalStateException("Required value was null.")
            list.add(texture)
        }
        back = Sprite(atlas.findTexture("moon_back"))
        back.setName("back")
        back.setPivotX(back.getWidth() / 2f)
        back.setPivotY(back.getHeight() / 2f)
        this.addChild(back)
        body = Sprite(list[15])
        body.setName("body")
        body.setPivotX(body.getWidth() / 2f)
        body.setPivotY(body.getHeight() / 2f)
        body.renderMode = 1
        this.addChild(body)
        shadow = MovieClip(list.toTypedArray())
        shadow.setName("shadow")
        shadow.setPivotX(shadow.getWidth() / 2f)
        shadow.setPivotY(shadow.getHeight() / 2f)
        shadow.setColor(0xffffff)
        shadow.setScale(1.1f)
        this.addChild(shadow)
        // Each tap advances the phase a small step and wraps around after a full cycle
        tapListener = object : TapWatcher.Listener {
            override fun onTap(e: RsMotionEvent) {
                phase += 0.05f
                // Twenty steps of 0.05 reach about 1.0, which is still shown. The limit of 1.02
                // absorbs float drift, so the 21st tap, at about 1.05, resets the phase to 0.
                if (phase > 1.02) {
                    phase = 0f
                }
                updateMoonPhase(phase)
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        if (Config.isDebug) {
            // The watcher is attached only in debug builds, the same case in which the moon was
            // made interactive.
            tapWatcher.attach(this, tapListener)
        }
    }

    override fun doRemoved() {
        super.doRemoved()
        if (Config.isDebug) {
            tapWatcher.detach()
        }
    }

    fun setMoonColor(i: Int) {
        // The body sprite keeps its own color.
        back.setColor(i)
        shadow.setColor(i)
    }

    fun updateMoonPhase(value: Float) {
        val index = MoonPhaseFrames.indexFor(value)
        val visible = index >= 0
        shadow.setVisible(visible)
        if (visible) {
            // Frames run in reverse, so index 0 shows frame 15 and index 15 shows frame 0.
            shadow.setFrame(15 - index)
        }
    }

    fun rotateShadow(rotation: Float) {
        shadow.setRotation(rotation)
    }
}
