// Stand-in for the host's creature context (world.CreatureContext): the landscape's art library,
// which builds the creatures' symbols. Art is missing: a symbol is a blank placeholder container
// named after it, holding its named parts as blank children.
package world

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

/** [symbols]: each symbol's name and the names of its parts. */
open class CreatureContext(symbols: Map<String, List<String>> = emptyMap()) {
    private val library = Library(symbols)

    fun getLibrary() = library

    class Library(private val symbols: Map<String, List<String>>) {
        fun buildObject(name: String): DisplayObject {
            val parts = symbols[name] ?: error("no symbol $name in the library")
            return DisplayObjectContainer().apply {
                setName(name)
                for (p in parts) addChild(DisplayObject().apply { setName(p) })
            }
        }
    }
}
