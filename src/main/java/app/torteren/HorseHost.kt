package app.torteren

/** The landscape that holds a walking horse; it is asked to let the horse go at an open edge. */
interface HorseHost {
    /**
     * Called at an open edge of the horse's HorseArea; the host decides whether to let it go.
     */
    fun onExitRequested(horse: WalkingTorteRen)
}
