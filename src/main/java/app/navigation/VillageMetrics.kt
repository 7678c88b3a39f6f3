package app.navigation

/**
 * Fixed measures of the village scene.
 */
object VillageMetrics {
    /**
     * The width of the village's view, 960 pixels; the animals' bench paths use it as the world x
     * of the view's right edge behind the house.
     */
    const val viewportWidth = 960f
}
