package yo.lib.mp.model.landscape

/**
 * The registry of landscapes by id; a second put of an id replaces the first.
 */
object LandscapeInfoCollection {
    /**
     * Iteration follows first-put order, and a replaced id keeps its place.
     */
    val infos = LinkedHashMap<String, LandscapeInfo>()

    fun put(info: LandscapeInfo) {
        infos[info.id] = info
    }
}
