package app.tracks

/**
 * Names of the humans' body clips for leaving and entering the house.
 */
object BodyTracks {
    /**
     * The home-out clips: [0] walks out facing right, [1] walks out and turns left at the door
     * (home-out mode 1), with the carried item in the right hand.
     */
    val homeOutAnims = listOf("home_out/default", "home_out/left")

    /** The plain home-in clip, the one the actors' own home-in commands play. */
    val homeInAnims = listOf("home_in/default")
}
