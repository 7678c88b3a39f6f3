package app.character

/**
 * The milk bowl by the house door (node 2): grandma serves it and takes it in again, the cat
 * drinks from it.
 */
class MilkState {
    /** Grandma is carrying the bowl out or in. */
    var isBusy = false
    /** The bowl stands out by the door. */
    private var shown = false

    /** A cat is drinking from the bowl; only one at a time. */
    var isInUse = false

    /** How much milk is left: 1 when served, 0 when empty. */
    var level = 0f

    /**
     * Any level above 0 counts, so a partly drunk bowl still has milk.
     */
    val hasMilk get() = level > 0f

    /** The bowl stands out by the door (SceneBridge.hasMilkBowl). */
    val isShown get() = shown

    /** The bowl stands out and grandma is not handling it. */
    val isReady get() = shown && !isBusy

    /** A fresh serve: the bowl is full again and free. */
    fun reset() {
        // Does not show the bowl or touch isBusy; show() and isBusy are set apart from it.
        level = 1f
        isInUse = false
    }

    /**
     * isReady also needs isBusy cleared; showing alone is not enough.
     */
    fun show() {
        shown = true
    }

    fun hide() {
        shown = false
    }

    companion object {
        /** How far the bowl stands in front of the door, in depth. */
        fun defaultOffset() = -40f
    }
}
