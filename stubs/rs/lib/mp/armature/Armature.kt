// Stand-in for the host's skeletal armature: slots that show display objects in one container,
// a skin and an animation. The art is missing: each slot shows an empty container, and the
// animation only keeps its name and time scale.
package rs.lib.mp.armature

import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

class Armature {
    private val container = Container()
    private val slots = HashMap<String, Slot>()
    private val animation = Animation()
    var skin = "default"
        private set

    fun getContainer() = container

    fun getAnimation() = animation

    fun setSkin(name: String) {
        skin = name
    }

    fun getSlot(name: String): Slot = slots.getOrPut(name) {
        Slot(Container().also {
            it.name = name
            container.addChild(it)
        })
    }

    class Slot(private val display: DisplayObject) {
        fun getDisplay() = display
    }

    class Animation {
        var name: String? = null
            private set
        var timeScale = 1f

        fun play(name: String) {
            this.name = name
        }
    }
}
