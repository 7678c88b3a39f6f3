package outfit

/** Grandpa's outfit: what he wears on his head picks the skin of his workout (WorkoutScene). */
object Outfit {
    enum class Headwear {
        NAKED,
        HEADBAND,
        WINTER_HAT,
    }
}
