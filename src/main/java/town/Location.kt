package town

import geom.Vector2
import pedestrian.Pedestrian

/** The ground of a place: its position (x, z), its width, and the men who have come to it. */
class Area(x: Float, z: Float, val width: Float) {
    val position = Vector2(x, z)
    val men = ArrayList<Pedestrian>()

    fun register(man: Pedestrian) {
        // There is no duplicate check, so a man registered twice is listed twice.
        men.add(man)
    }
}

/** A place of the town that men are routed between, and the places a man can walk to from it. */
open class Location(val area: Area) {
    val links = ArrayList<Location>()

    fun link(other: Location) {
        // Links go both ways. Linking the same pair again adds both entries again.
        links.add(other)
        other.links.add(this)
    }

    fun toPoint() = RoutePoint().also {
        it.x = area.position.x
        // The area's y is its z depth.
        it.z = area.position.y
    }
}

/** A house door; its listeners learn of each man who arrives at it. */
class DoorLocation(area: Area) : Location(area) {
    interface DoorListener {
        fun onManArrived(location: DoorLocation, man: Pedestrian)
    }

    private val listeners = ArrayList<DoorListener>()

    fun addListener(listener: DoorListener) {
        listeners.add(listener)
    }

    /**
     * It iterates over a copy, so a listener that adds listeners during the call causes no
     * ConcurrentModificationException. The new ones are not called this time.
     */
    fun manArrived(man: Pedestrian) = listeners.toList().forEach { it.onManArrived(this, man) }
}

/** A gate out of the street; it can be blocked. */
class GateLocation(area: Area) : Location(area) {
    var isBlocked = false
        private set

    fun setBlocked(blocked: Boolean) {
        isBlocked = blocked
    }
}
