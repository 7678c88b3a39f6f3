package app.tracks

/**
 * Names of the humans' layered track clips: the forward head poses, the sitting body clips that
 * keep the hands in their resting carry pose, the home-in clips with their own hand tracks, and the
 * item slots the hand tracks draw into.
 */
object HandTracks {
    /**
     * The forward head poses of the RANDOM_FORWARD head variation, in order: entry 1 is the rest
     * pose every turn returns through; entry 3 lies beyond entry 2.
     */
    val forwardHeads = listOf(
        "tracks/head/forward_down",
        "tracks/head/forward",
        "tracks/head/forward_up",
        "tracks/head/forward_up_far",
    )

    /** Body clips of sitting on the bench during which the hands stay in the "0" pose. */
    val sitAnims = listOf("bench/start", "bench/idle", "bench/end")

    /** The home-in body clips that have their own hand tracks. */
    val homeInAnims = listOf("home_in/direct", "home_in/scene")

    /** The slots the hand tracks and carried items draw into. */
    fun itemSlots(): List<String> = listOf("object_l", "object_r", "center_obj")
}
