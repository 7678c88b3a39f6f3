package app.character

import season.Seasons

/**
 * The conditions under which an activity may run (see ActivityRegistry); a null argument allows
 * any value.
 */
class SkinInfo(
    seasons: List<String>?,
    precipTypes: List<String>?,
    windRange: IntRange?,
    precipRange: IntRange?,
    dayRange: IntRange?,
    val allowActive: Boolean,
    val allowRain: Boolean,
    val allowThunder: Boolean,
) {
    val seasons: List<String> = seasons ?: Seasons.all
    /**
     * Unlike seasons, a null list becomes empty here, not every value.
     */
    val precipTypes: List<String> = precipTypes ?: emptyList()
    val windRange = Range(windRange ?: ANY)
    val precipRange = Range(precipRange ?: ANY)
    val dayRange: IntRange = dayRange ?: ANY

    class Range(range: IntRange) {
        val min = range.first
        val max = range.last
    }

    companion object {
        /**
         * The whole Int range, so any wind, precipitation or day value falls inside it.
         */
        private val ANY = Int.MIN_VALUE..Int.MAX_VALUE
    }
}
