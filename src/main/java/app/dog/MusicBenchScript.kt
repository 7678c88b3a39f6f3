package app.dog

import app.ixritix.IxriTix
import places.Place
import poses.AnimalAtLevel
import scripting.Script

/**
 * Bench pose at level 34. It is only offered while the host has "music_play" queued.
 */
class MusicBenchScript(script: DogScript2) : AnimalAtLevel(Place.PoseType.BENCH) {
    private val host = script

    init {
        setLevel(34)
        setSpeed(50f)
        setOffsets(arrayOf(-180f, 100f))
        setPaused(false)
        setVisible2(true)
    }

    override fun canRun(): Boolean {
        // Membership is checked each time, so removing "music_play" blocks any later start.
        return host.scriptQueue.contains("music_play")
    }

    override fun buildTask(ixriTix: IxriTix): Script {
        return SittingDogScript(ixriTix)
    }
}
