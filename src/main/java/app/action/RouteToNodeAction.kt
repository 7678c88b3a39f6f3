/*
 * Turns a request to reach a graph node into a chain of movement commands for the owning actor.
 * start picks the target, either a fixed node or a random candidate. addRouteToNode then finds the
 * edge under the actor, picks the edge end to start from, gets a node path (optionally approaching
 * from one horizontal side) and builds one MoveAction per node. It may replace the final move with
 * a stop sequence, add a turn, and queue the list before start completes this command.
 */
package app.action

import poses.AnimalBehavior
import app.behavior.ScriptHuman
import geom.Vector2
import logging.Log
import rs.core.log
import common.Config
import util.DirectionUtil
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.random.Random

open class RouteToNodeAction : ActorCommand {

    private val nodeId: Int
    /**
     * Set only by the array constructor, where nodeId is -1 and start picks one of these at
     * random.
     */
    private var candidatePoints: Array<Int>?
    private val offset: Vector2?
    private val absolute: Boolean
    /**
     * Built once in the constructor, so it shows exact, stop and useAlternate as false even when
     * they are set later.
     */
    private val description: String
    var exact: Boolean = false
    var stop: Boolean = false
    var altMode = 0
    var useAlternate: Boolean = false

    constructor(nodeId: Int, offset: Vector2? = null, absolute: Boolean = false) {
        this.nodeId = nodeId
        this.candidatePoints = null
        this.offset = offset
        this.absolute = absolute
        description = "routeToNode($nodeId, offset=$offset, exact=$exact, stop=$stop, alt=$useAlternate)"
    }

    constructor(points: Array<Int>) {
        this.nodeId = -1
        this.candidatePoints = points
        this.offset = null
        this.absolute = false
        description = "routeToNode($nodeId, offset=$offset, exact=$exact, stop=$stop, alt=$useAlternate)"
    }

    override fun describe(): String {
        return description
    }

    override fun start() {
        if (!owner.actor.started) {
            throw IllegalArgumentException("Actor ${owner.actor.name} is not spawned")
        }
        if (nodeId == -1) {
            val points = checkNotNull(candidatePoints)
            // Random candidates are tried up to 1000 times; any queued command counts as
            // success, otherwise an error is logged and the command still completes.
            var i = 1000
            do {
                val point = points.random(Random.Default)
                // A nonzero result is the number of commands queued; zero means the actor stood on
                // no edge or nothing was built.
                val success = addRouteToNode(point, insertFirst = true)
                if (success != 0) {
                    break
                }
                i--
                if (i == 0) {
                    Log.error(IllegalStateException("${owner.actor.name} can't find route to random node, skipped"))
                    break
                }
            } while (true)
        } else {

            // With an offset, absolute keeps the intermediate moves in plain MOVE mode, and exact
            // makes the final move MOVE_OFFSET_EXACT.
            if (offset != null) {
                addRouteToNode(nodeId,
                        moveMode = if (absolute) MoveAction.MoveMode.MOVE else MoveAction.MoveMode.MOVE_OFFSET,
                        endMode = if (exact) MoveAction.MoveMode.MOVE_OFFSET_EXACT else MoveAction.MoveMode.MOVE_OFFSET,
                        offset = offset,
                        insertFirst = true)
            } else {
                addRouteToNode(nodeId,
                        moveMode = MoveAction.MoveMode.MOVE,
                        endMode = MoveAction.MoveMode.MOVE,
                        offset = Vector2(),
                        insertFirst = true)

            }

        }
        // Reached in every branch, including a random search that gave up, so this command
        // completes even when nothing was queued.
        complete()
    }

    protected open fun createRouteNode(node: Int, type: MoveAction.MoveMode): MoveAction {
        return MoveAction(node, type)
    }

    /**
     * Adds the owner's turn command only for AnimalBehavior or ScriptHuman owners; any other owner
     * gets nothing added.
     */
    private fun addExtraAction(list: MutableList<ActorCommand>, i: Int,) {
        val script = owner
        if (script is AnimalBehavior) {
            list.add(script.TurnAction(i))
        } else if (script is ScriptHuman) {
            list.add(script.TurnAction(i))
        }
    }
    private fun findRoute(from: Int, to: Int): List<Int> {
        if (altMode == 0) {
            return owner.nodes.findPath(from, to)
        }
        return findAlternateRoute(from, to, DirectionUtil.resolveMode(altMode))
    }
    private fun findAlternateRoute(from: Int, to: Int, dirMode: Int): List<Int> {
        // Returns an empty path when already at the target; a dirMode other than 1 or 2 falls back
        // to the plain shortest path.
        if (from == to) return emptyList()
        if (dirMode != 1 && dirMode != 2) {
            return owner.nodes.findPath(from, to)
        }
        val targetPosition = owner.nodes.getNode(to).position
        val approachNodes = mutableSetOf<Int>()
        val targetEdges = mutableSetOf<Pair<Int, Int>>()
        val edgeCount = owner.nodes.edgeCount()
        // Collects every edge touching the target, plus the neighbours on the wanted side: left of
        // the target's x for dirMode 1, at or right of it for dirMode 2.
        for (index in 0 until edgeCount) {
            val edge = owner.nodes.edge(index)
            if (edge.nodeA() == to || edge.nodeB() == to) {
                targetEdges.add(edge.nodeA() to edge.nodeB())
                val otherId = if (edge.nodeA() == to) edge.nodeB() else edge.nodeA()
                val otherNode = owner.nodes.getNode(otherId)
                val vx = otherNode.position.data[0]
                val isLeft = vx < targetPosition.data[0]
                if ((isLeft && dirMode == 1) || (!isLeft && dirMode == 2)) {
                    approachNodes.add(otherId)
                }
            }
        }
        // The most horizontal approach is tried first: with the target at (0,0), a neighbour at
        // (-100,0) scores 1 and one at (-30,40) scores 0.6.
        for (node in approachNodes.sortedWith { a, b -> compareValues(abs(targetPosition.sub(owner.nodes.getNode(b).position).normalized().data[0]), abs(targetPosition.sub(owner.nodes.getNode(a).position).normalized().data[0])) }) {
            // The target's edges are removed so the path must reach the target through that
            // candidate; the target is then appended.
            val edges = owner.nodes.withoutEdges(targetEdges)
            val list = edges.findPath(from, node)

            if (list.isNotEmpty()) {
                return list + to
            }
        }
        return owner.nodes.findPath(from, to)
    }

    /**
     * Returns the number of commands queued, zero when the actor is on no edge or the list stays
     * empty.
     */
    private fun addRouteToNode(
        target: Int,
        moveMode: MoveAction.MoveMode = MoveAction.MoveMode.MOVE,
        endMode: MoveAction.MoveMode = MoveAction.MoveMode.MOVE,
        offset: Vector2 = Vector2(),
        insertFirst: Boolean = false
    ): Int {

        val edge = owner.nodes.findEdge(owner.worldPosition) ?: return 0
        val nodeOffset = owner.nodes.getNode(target).position
        val effectivePosition = nodeOffset.add(offset)
        val toEnd = owner.worldPosition.sub(effectivePosition)
        val toNodeA = owner.worldPosition.sub(owner.nodes.getNode(edge.nodeA()).position)
        // A positive dot means that edge end and the goal (target position plus offset) lie on the
        // same side of the actor.
        val dotA = toNodeA.data[0] * toEnd.data[0] + toNodeA.data[1] * toEnd.data[1]
        val toNodeB = owner.worldPosition.sub(owner.nodes.getNode(edge.nodeB()).position)
        val dotB = toNodeB.data[0] * toEnd.data[0] + toNodeB.data[1] * toEnd.data[1]
        // A start node is used if it is within 10 units (squared 100). Otherwise, when both dots
        // share a sign, the end nearer the goal is used, else the end on the goal's side. Example:
        // actor (0,0), A (-50,0), B (50,0) and goal (200,0) give dotA -10000 and dotB 10000, so B
        // is used.
        val start = run {
            val toA = owner.worldPosition.sub(owner.nodes.getNode(edge.nodeA()).position)
            val distToA = toA.data[0] * toA.data[0] + toA.data[1] * toA.data[1]
            val toB = owner.worldPosition.sub(owner.nodes.getNode(edge.nodeB()).position)
            val distToB = toB.data[0] * toB.data[0] + toB.data[1] * toB.data[1]
            if (distToA <= 100f) {
                edge.nodeA()
            } else if (distToB <= 100f) {
                edge.nodeB()
            } else if (sign(dotA) == sign(dotB)) {
                val fromA = effectivePosition.sub(owner.nodes.getNode(edge.nodeA()).position)
                val pa = fromA.data[0] * fromA.data[0] + fromA.data[1] * fromA.data[1]
                val fromB = effectivePosition.sub(owner.nodes.getNode(edge.nodeB()).position)
                val pb = fromB.data[0] * fromB.data[0] + fromB.data[1] * fromB.data[1]
                if (pa < pb) edge.nodeA() else edge.nodeB()
            } else if (dotA > 0) edge.nodeA() else edge.nodeB()
        }
        val route = if (useAlternate && altMode != 0) findRoute(start, target) else owner.nodes.findPath(start, target)

        val list = mutableListOf<ActorCommand>()


        if (route.isNotEmpty()) {
            val firstNode = route[0]
            val pa = owner.worldPosition.sub(owner.nodes.getNode(firstNode).position)
            // if already near start node - skip
            val first = if (sqrt(pa.data[0] * pa.data[0] + pa.data[1] * pa.data[1]) > 10f) 0 else 1
            var i = first
            // Intermediate nodes use moveMode; the last node always gets endMode, even for a
            // one-node path whose first node is skipped.
            while (i < route.size - 1) {
                list.add(createRouteNode(route[i], moveMode).also { a -> a.offset = offset })
                i++
            }
            list.add(createRouteNode(route.last(), endMode).also { a -> a.offset = offset })
            if (Config.isDebug && (owner.debugLogging || owner.actor.isDebug)) {
                log("===${owner.actor.name}.addRouteToNode(${start}->$target) size:${route.size}")
                for (j in first until route.size) {
                    log("===    $j) ${route[j]}")

                }
            }
        } else {
            // With no path, a single move to the target is added only when the goal is more than
            // 10 units away.
            if (sqrt(toEnd.data[0] * toEnd.data[0] + toEnd.data[1] * toEnd.data[1]) > 10f) {
                list.add(createRouteNode(target, endMode).also { a -> a.offset = offset })

                if (Config.isDebug && (owner.debugLogging || owner.actor.isDebug)) {
                    log("===${owner.actor.name}.addRouteToNode(${target}) size:${route.size}")
                    log("===    0) ${target}")

                }
            }
        }

        // Only route moves are in the list here, so the last is the final leg, and the one before
        // it, if present, is where that leg starts; otherwise the leg starts at the actor.
        val moveAction = list.lastOrNull() as? MoveAction
        val extraDestination = if (list.size > 1) list[list.size - 2] as? MoveAction else null
        var isAlternateMove = altMode != 0
        val finalTarget: Vector2
        val direction: Vector2
        val endNode: Int
        var isReachTarget = false
        if (moveAction != null) {
            val startPoint = extraDestination?.getTargetPosition(owner) ?: owner.worldPosition
            val target = moveAction.destination
            finalTarget = moveAction.getTargetPosition(owner)
            direction = finalTarget.sub(startPoint)
            val imageDelta = owner.getImageDelta(startPoint, finalTarget)
            val normal = imageDelta.normalized()
            // Degrees between the leg and the horizontal in image space; 20 or less lets a stop
            // sequence replace the end of the move.
            val angle = acos(abs(normal.data[0])) * 57.29578f
            isReachTarget = abs(angle) <= 20f // movement is close to horizontal
            endNode = target
            val dir = DirectionUtil.directionOf(imageDelta.data[0])
            // A turn is added only when the leg's horizontal direction differs from altMode; with
            // no move at all, any nonzero altMode adds a turn.
            isAlternateMove = isAlternateMove && dir != altMode
        } else {
            endNode = -1
            finalTarget = Vector2()
            direction = Vector2()
        }

        if (stop && isReachTarget) {
            val stopName = owner.actor.defaultAnimation + "/stop"
            val useStopAnimation = owner.spineObject.state.hasAnimation(stopName)
            val animName = if (useStopAnimation) stopName else owner.actor.defaultAnimation + "/end"
            val stopDistance = owner.actor.animationDistance(animName)
            // backDist points against the travel direction, and exact stretches it by 1.4: a
            // stopDistance of 80 moving right gives -80, or -112 with exact.
            var backDist = -stopDistance * sign(direction.data[0])
            if (exact) backDist *= 1.4f
            // The final move is replaced. An alternate move overshoots the target by backDist;
            // otherwise the move ends backDist short of the target, and is dropped when the leg is
            // shorter than that.
            list.removeLast()
            if (isAlternateMove) {
                list += createRouteNode(endNode, MoveAction.MoveMode.MOVE_OFFSET).also { s ->
                    s.offset = Vector2(offset.data[0] - backDist, offset.data[1])
                }
            } else if (abs(direction.data[0]) > abs(backDist)) {
                list += createRouteNode(endNode, MoveAction.MoveMode.MOVE_OFFSET).also { s ->
                    s.offset = Vector2(offset.data[0] + backDist, offset.data[1])
                }

            }
            // An exact stop on a leg shorter than the stop distance gets the fraction used: a leg
            // of 50 with stopDistance 80 passes 0.625.
            if (exact && abs(direction.data[0]) < stopDistance) {
                val dist = abs(direction.data[0])
                list += StopMoveCommand(exact, finalTarget.data[0], dist / stopDistance)
            } else {
                list += StopMoveCommand(exact, finalTarget.data[0])
            }
            if (isAlternateMove) {
                addExtraAction(list, altMode)
            }

        } else if (isAlternateMove) {
            addExtraAction(list, altMode)
        }


        if (insertFirst) {
            owner.commandQueue.insertCommands(0, list)
        } else {
            owner.commandQueue.addCommands(list)
        }
        return list.size
    }
}
