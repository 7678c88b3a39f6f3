package town

import pedestrian.Pedestrian
import kotlin.math.hypot

/** Routes men between the places of the town along their links. */
class Router {
    /**
     * findStart's search always holds the finish, so minBy has a candidate. A finish with no links
     * is its own start.
     */
    val pathFinder = PathFinder()

    /** Where [man]'s walk to [finish] starts: the place nearest to him of those that lead there. */
    fun findStart(man: Pedestrian, finish: Location): Location =
        pathFinder.search(finish).keys.minBy { hypot(it.area.position.x - man.worldX, it.area.position.y - man.worldZ) }

    class PathFinder {
        /** The places that lead to [finish], each with the next one on the way. */
        fun search(finish: Location): Map<Location, Location?> {
            // Breadth-first from the finish, so each place's next step lies on a way with the
            // fewest links.
            val next = linkedMapOf<Location, Location?>(finish to null)
            val queue = ArrayDeque(listOf(finish))
            while (queue.isNotEmpty()) {
                val l = queue.removeFirst()
                for (other in l.links) {
                    // Each place is kept as first reached, which keeps the shortest way and stops
                    // cycles.
                    if (other !in next) {
                        next[other] = l
                        queue.add(other)
                    }
                }
            }
            return next
        }

        /** Fills [route] with the places from [start] to [finish], searched from the finish back. */
        fun findPath(finish: Location, start: Location, route: MutableList<RoutePoint>) {
            val next = search(finish)
            // A start that does not lead to finish leaves the route as it was.
            var l: Location? = start.takeIf { it in next }
            while (l != null) {
                // The points are appended from start to finish. The loop stops at finish, whose
                // next is null.
                route.add(l.toPoint())
                l = next[l]
            }
        }
    }
}
