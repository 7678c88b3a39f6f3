package app.dog

import app.ixritix.IxriTix
import spots.PoseType.SpotType
import poses.AnimalAtLevel
import scripting.Script

/**
 * Bench pose at level 34. It is only offered while the host has "music_play" queued.
 */
class MusicBenchScript(script: DogBehavior) : AnimalAtLevel(SpotType.BENCH) {
    private val host = script

    init {
        targetId = 34
        offsetY = 50f
        offsets = arrayOf(-180f, 100f)
        paused = false
        visible2 = true
    }

    override fun canRun(): Boolean {
        // Membership is checked each time, so removing "music_play" blocks any later start.
        return host.scriptQueue.contains("music_play")
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return SittingDogScript(ixriTix)
    }
}
