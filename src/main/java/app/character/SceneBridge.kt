package app.character

/**
 * What grandma's life asks of the milk bowl by the door (the life part's [MilkState]): whether a
 * bowl stands out, whether the cat has taken to it, whether it is ready.
 */
class SceneBridge(private val life: VillageLifePart) {
    /**
     * Read through the life part on every access, so it follows whichever MilkState the part
     * holds.
     */
    private val bowl: MilkState
        get() = life.milkState

    val hasMilkBowl: Boolean
        get() = bowl.isShown

    /** A cat is drinking from the bowl. */
    val isTakenOut: Boolean
        get() = bowl.isInUse

    val isReady: Boolean
        get() = bowl.isReady

    /** Fresh milk in a free bowl. */
    fun reset() {
        bowl.reset()
    }

    /** The part is detached: the bowl goes with it. */
    fun release() {
        // Leaves level and isInUse as they are; reset() restores those.
        bowl.isBusy = false
        bowl.hide()
    }
}
