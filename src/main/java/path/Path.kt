package path

import geom.Vector2

/**
 * The node graph the actors walk on: numbered nodes at world positions (x, depth z) joined by
 * walkable edges. A graph made by select() keeps the village's node numbers, so a node id means the
 * same place in every graph.
 */
class Path(positions: Map<Int, Vector2>, edges: List<Pair<Int, Int>>) {

    class Node(position: Vector2) {
        /**
         * Copied, so later changes to the caller's vector do not move the node.
         */
        val position: Vector2 = Vector2(position)
    }

    /** An undirected edge between two node ids. */
    class Edge(private val a: Int, private val b: Int) {
        fun nodeA(): Int = a
        fun nodeB(): Int = b
    }

    /**
     * Node ids are the keys of positions; an edge naming an absent id makes getNode throw
     * NoSuchElementException.
     */
    private val nodes: Map<Int, Node> = positions.mapValues { Node(it.value) }
    private val edges: List<Edge> = edges.map { Edge(it.first, it.second) }

    fun getNode(i: Int): Node = nodes.getValue(i)

    fun hasNodes(ids: Collection<Int>): Boolean = nodes.keys.containsAll(ids)

    val nodeIds: Set<Int> get() = nodes.keys

    /** The graph of the given nodes and the edges between them. */
    fun select(ids: Collection<Int>): Path {
        // Every id must exist in this graph, or getNode throws.
        val edgePairs = edges.filter { it.nodeA() in ids && it.nodeB() in ids }.map { it.nodeA() to it.nodeB() }
        return Path(ids.associateWith { getNode(it).position }, edgePairs)
    }

    /** The same graph without the given edges, in either direction. */
    fun withoutEdges(removed: Set<Pair<Int, Int>>): Path {
        val edgePairs = edges.map { it.nodeA() to it.nodeB() }
            .filter { it !in removed && (it.second to it.first) !in removed }
        return Path(nodes.mapValues { it.value.position }, edgePairs)
    }

    fun edgeCount(): Int = edges.size
    fun edge(i: Int): Edge = edges[i]

    /** The edge nearest to [pos], or null for a graph without edges. */
    fun findEdge(pos: Vector2): Edge? = edges.minByOrNull { closestPoint(it, pos).sub(pos).lengthSquared() }

    /** The nearest point of the graph to [pos]: on its nearest edge, or its nearest node. */
    fun project(pos: Vector2): Vector2 {
        // An empty graph makes nearestIndex throw NoSuchElementException.
        val edge = findEdge(pos) ?: return Vector2(getNode(nearestIndex(pos)).position)
        return closestPoint(edge, pos)
    }

    /** The id, among [ids], of the node nearest to [pos]. */
    fun nearestIndex(pos: Vector2, ids: Collection<Int> = nodes.keys): Int =
        ids.minBy { getNode(it).position.sub(pos).lengthSquared() }

    /**
     * Both throw NoSuchElementException on a graph without nodes.
     */
    fun leftmostNode(): Int = nodes.minBy { it.value.position.x }.key
    fun rightmostNode(): Int = nodes.maxBy { it.value.position.x }.key

    /**
     * The shortest route over the edges from node [from] to node [to], as node ids from [from] to
     * [to] inclusive; empty when there is no route.
     */
    fun findPath(from: Int, to: Int): List<Int> {
        if (from !in nodes || to !in nodes) return emptyList()
        val dist = hashMapOf(from to 0f)
        val prev = HashMap<Int, Int>()
        val open = hashSetOf(from)
        while (open.isNotEmpty()) {
            // A linear scan for the closest open node, with every edge scanned per step; this only
            // suits small graphs.
            val u = open.minBy { dist.getValue(it) }
            // Once the target is the closest open node its distance is final, so the search stops.
            if (u == to) break
            open.remove(u)
            for (e in edges) {
                val v = when (u) {
                    e.nodeA() -> e.nodeB()
                    e.nodeB() -> e.nodeA()
                    else -> continue
                }
                // Edge cost is the straight-line distance between the two nodes.
                val d = dist.getValue(u) + getNode(v).position.sub(getNode(u).position).length()
                if (d < (dist[v] ?: Float.MAX_VALUE)) {
                    dist[v] = d
                    prev[v] = u
                    open.add(v)
                }
            }
        }
        // The target was never reached, so there is no route.
        if (to !in dist) return emptyList()
        val route = mutableListOf(to)
        // Follows prev back to the start; when from equals to, the route is just that node.
        while (route.last() != from) route.add(prev.getValue(route.last()))
        return route.reversed()
    }

    /** The shortest route from the node nearest to [pos] to node [to]. */
    fun findPath(pos: Vector2, to: Int): List<Int> = findPath(nearestIndex(pos), to)

    private fun closestPoint(edge: Edge, p: Vector2): Vector2 {
        val a = getNode(edge.nodeA()).position
        val ab = getNode(edge.nodeB()).position.sub(a)
        // With a = (0, 0), b = (10, 0) and p = (4, 3), t is 0.4, giving (4, 0); p = (-5, 2) gives
        // t = -0.5, which is clamped to 0, giving a.
        val t = ((p.x - a.x) * ab.x + (p.y - a.y) * ab.y) / ab.lengthSquared()
        return a.add(ab.scale(t.coerceIn(0f, 1f)))
    }
}
