package yo.lib.mp.model.landscape

import com.google.gson.JsonObject
import time.Clock

/**
 * A registered landscape: its id, its manifest read from the description, and its trial settings.
 */
class LandscapeInfo(val id: String, val manifest: LandscapeManifest) {
    val name: String
        get() = manifest.name
    var trialDaysCounter = 0
    var rewardedTrial = true

    /** The landscape's stored options and timestamps (epoch milliseconds), kept by the app. */
    private val stored = HashMap<String, Any>()

    /**
     * A missing or non-Boolean value reads as false.
     */
    fun getBoolean(key: String) = stored[key] as? Boolean ?: false

    /**
     * A missing, reset or non-Long value reads as 0.
     */
    fun getTimestamp(key: String) = stored[key] as? Long ?: 0L

    fun setGmtTimestamp(key: String) {
        // This overwrites any earlier timestamp under the key.
        stored[key] = Clock.now()
    }

    fun resetTimestamp(key: String) {
        stored.remove(key)
    }
}

class LandscapeManifest(json: JsonObject) {
    /**
     * name, width and height are required, and a missing one throws here.
     */
    val name: String = json.get("name").asString
    val width = json.get("width").asInt
    val height = json.get("height").asInt
    /**
     * Optional: an absent key gives null, and so does an absent actions array.
     */
    val horizonLevel: Int? = json.get("horizonLevel")?.asInt
    val actions: Actions? = json.getAsJsonArray("actions")?.let { a -> Actions(a.map { it.asString }) }

    class Actions(val ids: List<String>)
}
