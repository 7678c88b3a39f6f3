package app.dog

import app.ixritix.IxriTix
import spots.PoseType.SpotType
import poses.AnimalAtLevel
import scripting.Script

/**
 * Bench pose at level 34. It is only offered while the dog's queue has "music_play".
 */
class MusicBenchActivity(private val script: DogBehavior) : AnimalAtLevel(SpotType.BENCH) {

    init {
        targetId = 34
        offsetY = 50f
        slots = arrayOf(-180f, 100f)
        paused = false
        visible = true
    }

    override fun canRun(): Boolean {
        // Membership is checked each time, so removing "music_play" blocks any later start.
        return script.scriptQueue.contains("music_play")
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        // Each call builds a new SittingDogScript on the IxriTix it is given.
        return SittingDogScript(ixriTix)
    }
}
