/*
 * Plays a sound through the owner's state info, now or after delayMillis, and completes in start
 * without waiting for the delay or the sound.
 */
package app.action

open class PlaySoundAction(private val path: String) : ActorCommand() {
    private val description = "playSound(${path})"
    var delayMillis: Long = 0
    var volume: Float = 1f
    override fun describe(): String {
        return description
    }

    override fun start() {
        if (delayMillis == 0L)
            owner.stateInfo.playSound(path, false, volume)
        else
            owner.stateInfo.playSoundLater(delayMillis, path, false, volume)
        complete()
    }
}
