package app.action

class WaitTracksCommand(private val tracks: Array<Int> = arrayOf(), private val stopNow: Boolean = false) : ActorCommand() {
    private var waitCycle = false
    private var waitForLoopEnd = false
    private var loopDisabled = false
    private var cycleProgress = 0f
    private var mix = 0.3f

    override fun describe(): String =
        "waitTracks([${tracks.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"

    override fun start() {
        // Tracks are stopped with a 0.3 s mix.
        if (stopNow) for (idx in tracks) owner.trackManager.stop(idx, mix)
    }

    override fun update(dt: Float) {
        moveUntil(dt) { isFinished(this) }
    }

    private fun isFinished(cmd: WaitTracksCommand): Boolean {
        // Missing track entries count as still playing, so an empty track list finishes at once.
        var result = cmd.tracks.none {eIdx ->
            val e = cmd.owner.actor.trackEntries[eIdx] ?: return@none false
            !e.isComplete && e.animationName != null
        }

        if (cmd.waitCycle || cmd.waitForLoopEnd) {
            val e = cmd.owner.actor.trackEntries[0]
            if (e != null) {
                if (!cmd.loopDisabled) {
                    // Done only once, so the looping wrap is applied to the first frame's track
                    // time and not reset later.
                    cmd.loopDisabled = true
                    // let the current cycle run out instead of looping
                    e.loop = false
                    val cycleLength = e.trackDuration
                    // Folds the elapsed time into the current cycle: trackTime 2.5 with duration 1
                    // becomes 0.5.
                    val nextTime = e.trackTime % cycleLength
                    e.trackTime = nextTime
                    cmd.cycleProgress = nextTime  / cycleLength
                }

                result = if (cmd.waitForLoopEnd) {
                    if (cmd.cycleProgress > .5f) {
                        // already past the middle of the cycle: wait until it completes
                        result && e.isComplete
                    } else {
                        val trackTime = e.trackTime / e.trackDuration
                        // wait for cycle second half
                        val cycleTime = trackTime % 1f

                        result && cycleTime >= .5f
                    }
                } else {
                    result && e.isComplete
                }
            }
        }

        // When stopNow is false the tracks are cleared here on success; when it is true start
        // already stopped them.
        if (result && !cmd.stopNow) for (idx in cmd.tracks) cmd.owner.trackManager.stop(idx)
        return result
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setWaitForLoopEnd(value: Boolean) {
        waitForLoopEnd = value
    }
}
