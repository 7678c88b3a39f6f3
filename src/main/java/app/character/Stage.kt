package app.character

/**
 * Depth lines of the village stage.
 */
enum class Stage(val z: Float) {
    /** The house front: actors in the yard are kept from walking into it. */
    BARRIER(VillageLandscape.HOUSE_EDGE_Z)
}
