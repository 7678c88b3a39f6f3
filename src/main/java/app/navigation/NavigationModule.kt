package app.navigation

import app.character.VillageLandscape
import app.character.VillageLifePart
import app.character.WalkPlan
import app.math.XRange
import geom.Vector2
import spots.PoseType
import spots.PoseType.SpotType
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The village's levels for the animals: the road in front, the yard with the apple tree, the bench
 * line before the house and the backyard by the fence. Each level is a depth line with the x range
 * the animals stroll in, gates to the neighbouring levels and the passage clips between them. The
 * points come from the village's node graph (see RouteGraph) and the depths from
 * VillageLandscape.
 */
class NavigationModule(private val life: VillageLifePart) {
    /**
     * One layout per spot, filled by attach.
     */
    private val levels = HashMap<SpotType, PoseType>()

    /** Builds the levels from the life part's node graph; the part calls it on attach, after refreshing the graph. */
    fun attach(view: LandscapeView) {
        val nodes = life.routes()
        fun x(id: Int) = nodes.getNode(id).position.x
        // A node's second position coordinate is used as its depth.
        fun z(id: Int) = nodes.getNode(id).position.y

        // Cleared first so a repeated attach rebuilds every level from the current graph.
        levels.clear()
        // The road, from the dog's spot to the right of the door path; it goes up at the door
        // path (node 0).
        val road = level(SpotType.ROAD, VillageLandscape.BASE_Z, XRange(x(5), x(1)), listOf(gate(x(0), VillageLandscape.BASE_Z, UP)))
        // The yard line with the apple tree, from the yard's left corner to the pond shore; down
        // to the road by the way to the pond (node 3), up to the bench at the bench (node 34).
        val yardZ = VillageLandscape.HOUSE_YARD_Z
        val tree = level(SpotType.TREE, yardZ, XRange(x(9), x(18)), listOf(gate(x(3), yardZ, DOWN), gate(x(34), yardZ, UP)))
        // The bench line before the house, between the yard corners; up to the backyard by the
        // path past the house's left side (node 9).
        val benchZ = z(34)
        // The bench's down gate sits at node 34's x, the same as the tree's up gate.
        val bench = level(SpotType.BENCH, benchZ, XRange(x(9), x(3)), listOf(gate(x(34), benchZ, DOWN), gate(x(9), benchZ, UP)))
        // The backyard: the pasture line before the fence, between the gates (nodes 15 and 11).
        val backyardZ = z(15)
        // The backyard has only a down gate, at the left end of its own range.
        val backyard = level(SpotType.BACKYARD, backyardZ, XRange(x(15), x(11)), listOf(gate(x(15), backyardZ, DOWN)))

        // Each link sets both sides, lower level first: road, tree, bench, backyard.
        link(road, tree)
        link(tree, bench)
        link(bench, backyard)
    }

    /** The layout of [spot]; an animal that is on no level (UNDEF) has none. */
    fun getLayout(spot: SpotType): PoseType = checkNotNull(levels[spot]) { "no level for $spot" }

    /** A point on the level of [spot]: the middle of its x range, at its depth. */
    fun pointFor(spot: SpotType): Vector2 {
        // Throws IllegalStateException if the spot has no level, including any spot before attach.
        val layout = getLayout(spot)
        // For an x range of 100 to 300 at depth 40 the point is (200, 40).
        return Vector2((layout.xRange.min + layout.xRange.max) / 2f, layout.z)
    }

    /** The line that vehicles and horses pass along: the road. */
    val track: PoseType
        get() = getLayout(SpotType.ROAD)

    private fun level(spot: SpotType, z: Float, xRange: XRange, gates: List<WalkPlan>): PoseType {
        // Passages exist only where the spot has a neighbour that way; the gates list is taken as
        // given.
        val up = spot.getNeighbor(UP) != SpotType.UNDEF
        val down = spot.getNeighbor(DOWN) != SpotType.UNDEF
        val layout = PoseType(
            spot, z, xRange, gates,
            if (up) PoseType.Passage("transition/up", false) else null,
            if (down) PoseType.Passage("transition/down", false) else null,
        )
        // A later level for the same spot replaces the earlier one.
        levels[spot] = layout
        return layout
    }

    private fun link(lower: PoseType, upper: PoseType) {
        lower.upper = upper
        upper.lower = lower
    }

    /** A gate at (x, z) of a level, leading in [direction]. */
    private fun gate(x: Float, z: Float, direction: Int) = WalkPlan(x, z).apply { steps = arrayOf(WalkPlan.Step(direction)) }

    companion object {
        /**
         * The same codes go to getNeighbor and into the gate steps.
         */
        private const val UP = 3
        private const val DOWN = 4
    }
}
