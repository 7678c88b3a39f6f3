package app.character

import geom.Vector2
import path.Path

/**
 * Keeps the village's node graph, which the life part hands out as its routes. refresh()
 * builds it anew from the node table below; the life part calls it on attach, before any actor
 * starts, and on every landscape change.
 */
class RouteGraph(landscape: VillageLandscape) {
    /**
     * Stays null until refresh() or the first path() call.
     */
    private var path: Path? = null

    fun refresh() {
        // Replaces the graph with a new Path; callers keep any Path they read before.
        path = Path(NODES, EDGES)
    }

    /**
     * Builds and keeps the graph on first use, so it works even before refresh() has run.
     */
    fun path(): Path = path ?: Path(NODES, EDGES).also { path = it }

    /**
     * The pasture row all sits at depth 1650, just in front of the fence at 1700.
     */
    companion object {
        /**
         * Node positions as (world x, depth z). Depths follow VillageLandscape: road at BASE_Z 740,
         * well rocks at 950, pond from 960 to 1140, house yard at 1090, house at 1220, fence at
         * 1700.
         */
        private val NODES = mapOf(
            // The road along the front, left to right: the horse's near route and the ski track.
            24 to Vector2(-1600f, 740f), // left end of the road, off screen
            5 to Vector2(-700f, 740f), // road, left: the dog's spot
            0 to Vector2(0f, 790f), // lawn below the door, where the door path meets the road
            23 to Vector2(330f, 750f), // road, right of the door path
            1 to Vector2(700f, 740f), // road, right
            21 to Vector2(1200f, 740f), // road, far right
            22 to Vector2(1800f, 740f), // right end of the road, off screen
            // The yard in front of the house.
            2 to Vector2(0f, 1216f), // house door, at the doorway that actors come out of
            34 to Vector2(-230f, 1150f), // bench by the house; sitters are 65 deeper
            9 to Vector2(-480f, 1090f), // yard, left corner
            3 to Vector2(430f, 1090f), // yard, right corner, the way to the pond
            7 to Vector2(-650f, 1130f), // artist's spot, left of the bench
            8 to Vector2(580f, 1110f), // apple tree
            18 to Vector2(900f, 950f), // pond shore, at the pond's left end
            40 to Vector2(1150f, 1040f), // ice-fishing hole on the frozen pond
            33 to Vector2(-850f, 948f), // well
            35 to Vector2(-1100f, 1060f), // wood stump
            36 to Vector2(-1350f, 1250f), // garden patch: mushrooms and digging
            20 to Vector2(850f, 1300f), // chickens, behind the tree
            // Behind the house.
            13 to Vector2(500f, 1420f), // backyard path, right of the house
            25 to Vector2(750f, 1550f), // milking spot
            // The pasture before the fence, left to right: the cow's pasture and the horse's far
            // route.
            39 to Vector2(-1900f, 1650f),
            38 to Vector2(-1550f, 1650f),
            37 to Vector2(-1200f, 1650f),
            43 to Vector2(-850f, 1650f),
            15 to Vector2(-480f, 1650f), // gate, at the end of the path past the house's left side, behind node 9
            11 to Vector2(550f, 1650f),
            42 to Vector2(900f, 1650f),
            29 to Vector2(1250f, 1650f),
            30 to Vector2(1550f, 1650f),
            31 to Vector2(1850f, 1650f),
            32 to Vector2(2300f, 1650f), // right end of the pasture, off screen
        )

        /**
         * Each pair joins two node ids from NODES. The road is reached from the door only through
         * 0, where 5 and 23 meet; 5 to 1 also links the road directly past them. The pasture row
         * joins the yard only by 9 to 15 and by 3, 13, 25 to 11.
         */
        private val EDGES = listOf(
            24 to 5, 5 to 1, 1 to 21, 21 to 22, 5 to 0, 0 to 23, 23 to 1,
            0 to 2, 2 to 34, 34 to 9, 2 to 3, 9 to 7, 3 to 1,
            9 to 33, 33 to 35, 35 to 36,
            3 to 8, 8 to 18, 3 to 18, 18 to 40, 3 to 20,
            3 to 13, 13 to 25, 25 to 11, 9 to 15,
            39 to 38, 38 to 37, 37 to 43, 43 to 15, 15 to 11, 11 to 42, 42 to 29, 29 to 30, 30 to 31, 31 to 32,
        )
    }
}
