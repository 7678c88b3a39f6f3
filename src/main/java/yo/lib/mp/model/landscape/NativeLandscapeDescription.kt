package yo.lib.mp.model.landscape

import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import java.io.StringReader

/**
 * A landscape's description text: loose JSON (unquoted keys, values quoted as strings, line
 * breaks inside strings), read with Gson's lenient reader.
 */
class NativeLandscapeDescription(private val text: String) {
    fun createInfo(): LandscapeInfo {
        val json = JsonParser.parseReader(JsonReader(StringReader(text))).asJsonObject
        // The id comes from the same object the manifest reads, and a missing id throws.
        return LandscapeInfo(json.get("id").asString, LandscapeManifest(json))
    }
}
