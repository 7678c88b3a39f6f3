package app.character

import app.action.GoCommand
import app.action.ModeCommand
import app.ixritix.IxriTix
import geom.Vector2
import util.DirectionUtil

/**
 * A short walk ahead in the facing direction at the walk speed the script sets, then the closing
 * part its subclass queues once the walk is done; the script finishes when that has played.
 */
open class WalkScript(actor: IxriTix) : ActorScript("walk", actor) {
    private var walked = false
    /**
     * Taken at construction, so a script that never calls setWalkSpeed still restores the scale it
     * started with.
     */
    private var previousWalkScale = actor.walkScale

    /** The walk scale while this script runs; the previous one comes back when it ends. */
    fun setWalkSpeed(speed: Float) {
        // Saves the scale in force at each call: after two calls, finishing restores the scale set
        // by the first.
        previousWalkScale = actor.walkScale
        actor.walkScale = speed
    }

    override fun doStart() {
        super.doStart()
        enqueueCommand(ModeCommand("walk"))
        // Walks 100 along x in the facing direction; the depth stays the same.
        enqueueCommand(GoCommand(Vector2(actor.worldX + DirectionUtil.sign(direction) * WALK_DISTANCE, actor.worldZ)))
    }

    override fun onExit() {
        // Second exit: the closing part has played out.
        if (walked) {
            finish()
            return
        }
        walked = true
        onExitCleanup()
        // A closing part that queues nothing finishes the script right away.
        if (commandQueue.isEmpty()) finish()
    }

    override fun onFinish() {
        super.onFinish()
        actor.walkScale = previousWalkScale
    }

    companion object {
        private const val WALK_DISTANCE = 100f
    }
}
