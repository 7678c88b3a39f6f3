package app.ocean

import platform.Platform
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * An actor on the sea. It floats from the moment it comes onto the stage, when its [State] starts
 * and moves it each frame; a sinkable actor sinks once a sink task starts; it leaves the water when
 * its state finishes.
 */
abstract class SeaActor(landscapeView: LandscapeView, content: DisplayObject, info: Companion.Data) :
    LandscapeActor(landscapeView, content) {
    /** The actor's level, as the sea's data gives it. */
    val level = info.level

    /** The clock time (ms) the actor started floating. */
    var startTime = 0L
        /**
         * Set only in doStageAdded, from the platform clock.
         */
        private set
    var floating = false
        private set
    var isSinking = false
    var isSinkable = false
    /**
     * Null before the actor comes onto the stage and again after finish, so tick then advances
     * nothing.
     */
    private var state: State? = null

    protected abstract fun createState(): State

    /** A sink task starts: a sinkable actor sinks from now on. */
    open fun onSinkStart(taskIndex: Int) {
        // A non-sinkable actor ignores the task; once set, isSinking is cleared only by finish.
        if (isSinkable) isSinking = true
    }

    /** On screen, the body's height at the actor's scale. */
    override fun getHeight(): Float = content.height * scale

    /**
     * The base is added first; the clock and the floating flag are set before the state is built,
     * so onStarted already sees them.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        startTime = Platform.now()
        floating = true
        state = createState().also { it.onStarted() }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // No state means no motion: before staging, or after finish cleared it.
        state?.advance(dt)
    }

    /** What the actor does on the water, frame by frame. */
    abstract class State(val view: SeaActor) {
        val renderer get() = view.landscapeView.renderer
        val viewScale get() = view.scale

        open fun onStarted() {}

        /** A frame: [now] is its length, ms (the host's frame step). */
        abstract fun advance(now: Long)

        /**
         * The motion on the water for a frame of [dt] ms at clock [time]: the actor drifts at its
         * vx (per second) and its body sits on the water line, upright; the state adds its own
         * offsets to the body after this.
         */
        fun applyMotion(dt: Long, time: Long, contentHeight: Float) {
            // vx is per second and dt in ms: vx 30 over a 16 ms frame moves the actor 0.48.
            view.worldX += view.vx * dt / 1000f
            view.content.y = 0f
            view.content.rotation = 0f
        }

        abstract fun updateSinking(now: Long, dt: Float)

        /** The actor leaves the water. */
        open fun finish() {
            view.floating = false
            view.isSinking = false
            // The state is dropped before disposal, so no later tick can advance it.
            view.state = null
            view.dispose()
        }
    }

    companion object {
        /** What the sea says of an actor it puts on the water. */
        class Data(val level: Float)
    }
}
