package people

import app.sound.Sound
import app.util.MathUtil
import rs.core.event.EventSignal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

/**
 * A man of the street: an actor with a body, a speed (units a millisecond) along his facing
 * direction, the sound of his going, and the sounds a tap on him plays. While a behaviour
 * controls him, his own script waits.
 */
open class Man(body: ManBody = ManBody()) : Actor(body) {
    /** His size against a grown man's. */
    open val scaleFactor = 1f
    var sounds: Array<String> = emptyArray()
    val onDisposed = EventSignal<ActorEvent>()
    var isControlled = false
    var speed = 0f
    val sound = Sound("man/ride")

    init {
        onTap.add {
            // An empty list plays nothing. Otherwise each tap plays one name picked at random.
            if (sounds.isNotEmpty()) Sound(MathUtil.randomItem(sounds)).play()
        }
    }

    fun getBody(): ManBody = content as ManBody

    /** The velocity from the speed: direction 1 goes toward smaller x. */
    fun updateMotion() {
        // Only vx is set. Any direction but 1, including 3, 4 or 0, gives +speed.
        vx = if (direction == 1) -speed else speed
    }

    /** He leaves what he was doing: his script ends. */
    fun exited() {
        script?.cancel()
    }

    override fun tick(dt: Long) {
        // The whole Actor tick is skipped, not only the script, while a behaviour controls him.
        if (!isControlled) super.tick(dt)
    }

    override fun doDispose() {
        super.doDispose()
        // The sound stops before listeners hear of the disposal.
        sound.stop()
        onDisposed.dispatch(ActorEvent("disposed", this))
    }
}
