package app.horse

import rs.core.event.EventSignal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.Clip

/**
 * A 2D horse of a [type], showing one clip of its [clipSet] at a time (the first unless a script
 * shows another), facing left (direction 1) or right (2). Scripts move it, one after another: a
 * new one cancels the one running. Each move fires [onControlPoint]. While it does not play, its
 * clip and its script are paused. Its layer shows world x and y one to one on the screen.
 */
class HorseSprite(private val type: Int, private val clipSet: Array<Clip>) : Actor(clipSet[0]) {
    /** Anchored: placed by its world position (placeRandomly); else by its screen position (walkIn). */
    var isAnchored = false

    /** Its size on screen against the standard horse: its speed and hit box scale with it. */
    var sizeFactor = 1f

    val onControlPoint = EventSignal<Any?>()

    var screenX: Float
        get() = x
        set(value) {
            // Writes both x and the world x, and setWorldX writes x back, so screen and world x
            // stay equal whichever is set.
            x = value
            super.setWorldX(value)
        }

    fun type() = type

    override fun setWorldX(v: Float) {
        super.setWorldX(v)
        x = v
    }

    /** Moves by ([dx], [dy]) and fires [onControlPoint]. */
    fun move(dx: Float, dy: Float = 0f) {
        screenX = x + dx
        worldY += dy
        // Screen y follows world y one to one.
        y = worldY
        // Fired after the position is updated, so listeners see the new place.
        onControlPoint.dispatch(null)
    }

    /** The speed of a walk, in screen units a second. */
    fun walkSpeed() = WALK_SPEED * sizeFactor

    /** Shows clip [i] of the set (wrapped to its size). */
    fun showClip(i: Int) {
        // Wraps the index: in a set of 3, clip 4 is clip 1. A negative i stays negative and
        // throws.
        val clip = clipSet[i % clipSet.size]
        // Showing the current clip again changes nothing.
        if (clip === content) return
        (content as Clip).setPlay(false)
        removeChild(content)
        addChild(clip)
        content = clip
        clip.setPlay(isPlay)
    }

    override fun doPlayChange(play: Boolean) {
        (content as Clip).setPlay(play)
        script?.let { if (play) it.resume() else it.isPaused = true }
    }

    override fun doDispose() {
        // The script is cancelled before the sprite itself is disposed.
        script?.cancel()
        super.doDispose()
    }

    companion object {
        /** One hit-box width (50) a second at size factor 1. */
        const val WALK_SPEED = 50f
    }
}
