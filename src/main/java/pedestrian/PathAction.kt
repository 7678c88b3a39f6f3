package pedestrian

import scripting.Script
import town.DoorLocation
import town.RoutePoint

/**
 * A man's walk about a door. Mode 3: he is routed to the door and waits there (4 seconds). Mode 4:
 * he steps straight from where he stands to the depth [targetZ].
 */
class PathAction(private val man: Pedestrian, private val door: DoorLocation) : Script() {
    /**
     * Read only when mode is not 3.
     */
    var targetZ = Float.NaN
    var mode = 3
    private var wait = -1L

    override fun doStart() {
        val route = ArrayList<RoutePoint>()
        // Any mode other than 3 takes the straight step to targetZ.
        if (mode == 3) {
            val router = man.world.router
            router.pathFinder.findPath(door, router.findStart(man, door), route)
        } else {
            // Only the point's depth is set.
            route.add(RoutePoint().also { it.z = targetZ })
        }
        runScript(Walk(man, route))
    }

    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        // A failed walk fails this script. In mode 3 a successful walk starts the 4000 ms wait.
        if (!subScript.isSuccess) finish(false) else if (mode == 3) wait = 4000 else finish()
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // A negative wait means no wait is running.
        if (wait < 0) return
        wait -= dt
        // An overshooting dt still finishes on this tick.
        if (wait <= 0) finish()
    }
}
