// Stand-in for the host's group of landscape parts: holds the parts added to it.
package parts

class LandscapeGroup {
    val parts = ArrayList<Any>()
    private var contentName: String? = null
    private var folderName: String? = null

    fun add(part: Any) { parts.add(part) }

    fun setContentName(name: String?) { contentName = name }

    fun setFolderName(name: String?) { folderName = name }
}
