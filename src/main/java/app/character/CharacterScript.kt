package app.character

import app.action.ActorCommand
import poses.Animal
import scripting.Script

/**
 * An animal's idle loop, run as a sub-script of its behaviour: a start stage (onStart, or doStart),
 * then a loop stage (onLoop) each time the queue has run empty, then an end stage
 * (onEnd), after which the script finishes.
 *
 * The loop stage runs once, and again while the timeout it sets has not passed; a loop stage that
 * queues nothing and starts no script goes straight to the end stage.
 */
open class CharacterScript(private val animal: Animal) : ActorScript("character", animal) {
    /**
     * Multiplies every speed factor this script reports; 1 leaves the base factor unchanged.
     */
    private var animationSpeed = 1f
    // In elapsed seconds; 0 lets the loop stage run only once.
    private var loopEndTime = 0f
    private var loopCount = 0
    private var ending = false
    private var subScript: Script? = null
    private var onComplete: (() -> Unit)? = null

    /** Loop stage: queues the next animations or starts the next script. */
    open fun onLoop() {}

    /** End stage: queues the closing animations. */
    open fun onEnd() {}

    /** Time scale of the animations this script plays. */
    fun setAnimationSpeed(speed: Float) {
        animationSpeed = speed
    }

    /** Queues the change into the pose the loop plays in, ahead of the script's animations. */
    fun setPoseTransition(transition: ActorCommand) {
        enqueueCommand(transition)
    }

    fun playAnimation(name: String) {
        enqueuePlayAnimation(name)
    }

    /** The loop stage runs again when the queue empties within [ms] milliseconds from now. */
    fun setTimeout(ms: Long) {
        // Counts from the time of the call: at elapsed 3 s, setTimeout(1500) lets the loop stage
        // run again until elapsed 4.5 s.
        loopEndTime = elapsed + ms / 1000f
    }

    /** Runs once the end stage has played out. */
    fun setOnComplete(callback: () -> Unit) {
        onComplete = callback
    }

    override fun getSpeedFactor(trackIndex: Int, name: String): Float {
        return super.getSpeedFactor(trackIndex, name) * animationSpeed
    }

    override fun runScript(script: Script) {
        // The loop waits for this script before it goes on.
        subScript = script
        super.runScript(script)
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        // Only the sub-script being waited on releases the hold; other finishing scripts leave it
        // in place.
        if (this.subScript == subScript) this.subScript = null
    }

    override fun onExit() {
        // A running sub-script holds the loop, and exits after the script has finished are
        // ignored.
        if (subScript != null || isFinished) return
        if (ending) {
            complete()
            return
        }
        // With loopCount 0 the first loop stage always runs, even with no timeout set; later ones
        // need elapsed below loopEndTime.
        if (loopCount == 0 || elapsed < loopEndTime) {
            loopCount++
            onLoop()
            // Something was queued or started, so the next exit runs the loop again instead of
            // ending.
            if (!commandQueue.isEmpty() || subScript != null) return
        }
        ending = true
        onEnd()
        // An end stage that queues nothing completes at once; otherwise the next exit completes
        // it, since ending is set.
        if (commandQueue.isEmpty() && subScript == null) complete()
    }

    private fun complete() {
        onComplete?.invoke()
        finish()
    }
}
