/*
 * Moves pedestrians between a bench and a door location. Coin flips decide whether each one sits,
 * stands at the door, wanders back to a seat, or leaves via the street to the gate. Each script
 * that uses the door gets onStart and onFinish hooks that call updateBusy. The shared doorBusy
 * flag is mirrored onto the gate through setBlocked. Neither the bench nor the door reacts until
 * bindListeners installs both listeners. planSeat returns a script for its caller to run.
 */
package bench

import pedestrian.PathAction
import pedestrian.Pedestrian
import pedestrian.Walk
import app.random.RandomSource
import rs.core.event.EventListener
import rs.core.severe
import scripting.Script
import scripting.ScriptGroup
import seating.Bench
import seating.Seat
import seating.SeatStep
import town.DoorLocation
import town.GateLocation
import town.RoutePoint
import town.Street

class BenchSitter(
    private val street: Street,
    val bench: Bench,
    val doorLocation: DoorLocation,
    private val gateLocation: GateLocation,
    private val seatOffset: Float
) {
    /**
     * True from the start to the finish of a door-using script. It steers the coin-flip choices,
     * and a severe message is logged if a door script is built while it is set.
     */
    private var doorBusy = false

    private val seatListener = object : Bench.SeatListener {
        override fun onManSeated(seat: Seat, man: Pedestrian) {
            // When the door is free, a 0.5 coin flip picks the door route. A busy door always
            // sends the seated man toward the street.
            val action = if (RandomSource.nextFloat() < 0.5f && !doorBusy) {
                buildDoorRoute(seat)
            } else {
                buildStreetRoute(seat)
            }
            man.runScript(action)
        }
    }

    private val doorListener = object : DoorLocation.DoorListener {
        override fun onManArrived(location: DoorLocation, man: Pedestrian) {
            if (doorBusy) {
                severe("Door is busy")
            }
            doorLocation.area.register(man)
            // Sitting requires that the man may rest, that the bench is open with a free seat, and
            // a 0.5 coin flip. Otherwise he stands at the door.
            val action = if (man.mayRest && bench.isOpen && bench.hasFreeSeat()
                && RandomSource.nextFloat() < 0.5f) {
                val seat = checkNotNull(bench.takeSeat(man))
                buildSitAction(seat)
            } else {
                buildStandAction(man)
            }
            // These outer hooks repeat the ones set inside the built scripts. updateBusy ignores a
            // value it already holds, so the gate is notified only on a real change.
            action.onStart.add(object : EventListener<Script.Event> {
                override fun onEvent(event: Script.Event) {
                    updateBusy(true)
                }
            })
            action.onFinish.add(object : EventListener<Script.Event> {
                override fun onEvent(event: Script.Event) {
                    updateBusy(false)
                }
            })
            man.runScript(action)
        }
    }

    private fun buildDoorRoute(seat: Seat): Walk {
        if (doorBusy) {
            severe("Door is busy")
        }
        // checkNotNull throws if the seat has no occupant when the route is built.
        val man = checkNotNull(seat.occupant)
        val route = ArrayList<RoutePoint>()
        route.add(run {
            val point = RoutePoint()
            point.x = seat.x
            point.z = bench.z.toFloat()
            point
        })
        route.add(run {
            val point = RoutePoint()
            point.x = seat.x
            // The second point keeps the seat's x and steps two z units off the bench line before
            // heading for the door.
            point.z = (bench.z - 2).toFloat()
            point
        })

        val door = doorLocation.area
        route.add(run {
            val point = RoutePoint()
            // x is spread around the door centre as centre + width × 2 × (0.5 − r). With centre
            // 100, width 10 and r 0.25, that gives 100 + 20 × 0.25 = 105. Since r lies in [0, 1),
            // x stays within one width of the centre.
            point.x = (door.position.data[0] + door.width * 2 *
                    (0.5 - RandomSource.nextFloat())).toFloat()
            point
        })
        val action = Walk(man, route)
        // The door path runs only if the walk ends uncancelled.
        action.onComplete = { script ->
            if (!script.isCancelled) {
                val pathAction = PathAction(man, doorLocation)
                pathAction.mode = 3
                man.runScript(pathAction)
            }
        }

        action.onStart.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(true)
            }
        })
        action.onFinish.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(false)
            }
        })
        return action
    }

    /**
     * Unlike buildDoorRoute, this walk passes the door's x but sets no busy hooks.
     */
    private fun buildStreetRoute(seat: Seat): Walk {
        val man = checkNotNull(seat.occupant)
        val door = doorLocation.area
        val route = ArrayList<RoutePoint>()
        run {
            val point = RoutePoint()
            point.x = seat.x
            point.z = bench.z.toFloat()
            route.add(point)
        }
        run {
            val point = RoutePoint()
            point.x = seat.x
            point.z = (bench.z - 2).toFloat()
            route.add(point)
        }

        run {
            val point = RoutePoint()
            point.x = door.position.data[0] + door.width * 2 *
                (0.5f - RandomSource.nextFloat())
            route.add(point)
        }

        // The last point puts the man on the street at its z. From there, onComplete routes him to
        // the gate unless the walk was cancelled.
        run {
            val point = RoutePoint()
            point.street = street
            point.z = street.z.toFloat()
            route.add(point)
        }

        val action = Walk(man, route)
        action.onComplete = { script ->
            if (!script.isCancelled) {
                routeToGate(man)
            }
        }
        return action
    }

    private fun buildWanderRoute(seat: Seat): Walk {
        val man = checkNotNull(seat.occupant)
        val route = ArrayList<RoutePoint>()
        route.add(run {
            val point = RoutePoint()
            // z falls in [seatOffset + 20, seatOffset + 40); for example, seatOffset 10 and r 0.5
            // give 40.
            point.z = seatOffset + 20 + RandomSource.nextFloat() * 20
            point
        })
        route.add(run {
            val point = RoutePoint()
            point.x = seat.x
            point
        })
        route.add(run {
            val point = RoutePoint()
            point.z = (bench.z - 1).toFloat()
            point
        })
        // The route ends with a SeatStep at the seat already taken by planSeat, and the walk is
        // marked sitOnFinish.
        route.add(SeatStep(null, seat))
        val action = Walk(man, route)
        action.sitOnFinish = true
        return action
    }

    private fun buildSitAction(seat: Seat): ScriptGroup {
        if (doorBusy) {
            severe("Door is busy")
        }
        val target = checkNotNull(seat.occupant)
        val group = ScriptGroup()
        // The door path, which holds doorBusy from its start to its finish, is added to the group
        // before the walk to the seat's x and onto the seat.
        val pathAction = PathAction(target, doorLocation)
        pathAction.mode = 4
        pathAction.targetZ = bench.z.toFloat()
        pathAction.onStart.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(true)
            }
        })
        pathAction.onFinish.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(false)
            }
        })
        group.add(pathAction)

        val route = ArrayList<RoutePoint>()
        route.add(run {
            val point = RoutePoint()
            point.x = seat.x
            point
        })
        route.add(SeatStep(null, seat))
        val sitAction = Walk(target, route)
        sitAction.sitOnFinish = true
        group.add(sitAction)
        return group
    }

    private fun buildStandAction(man: Pedestrian): Script {
        if (doorBusy) {
            severe("Door is busy")
        }
        val pathAction = PathAction(man, doorLocation)
        pathAction.mode = 4
        pathAction.targetZ = seatOffset
        pathAction.onStart.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(true)
            }
        })
        pathAction.onFinish.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                // Only an uncancelled path clears the busy flag here and sends the man on to the
                // gate.
                event.script.let { script ->
                    if (!script.isCancelled) {
                        updateBusy(false)
                        routeToGate(man)
                    }
                }
            }
        })
        return pathAction
    }

    private fun buildWaitAction(man: Pedestrian): PathAction {
        if (doorBusy) {
            severe("Door is busy")
        }
        val action = PathAction(man, doorLocation)
        action.mode = 3
        action.onStart.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(true)
            }
        })
        action.onFinish.add(object : EventListener<Script.Event> {
            override fun onEvent(event: Script.Event) {
                updateBusy(false)
            }
        })
        return action
    }

    private fun routeToGate(man: Pedestrian) {
        val router = man.world.router
        val gate = gateLocation
        // findStart gives the man's first hop toward the gate. A path from the gate to that hop is
        // then filled into route. A severe message is logged when the hop and the gate are the
        // same location.
        val firstHop = router.findStart(
            man,
            gate
        )
        if (firstHop === gate) {
            severe("start == finish")
        }
        val route = ArrayList<RoutePoint>()
        router.pathFinder.findPath(
            gate,
            firstHop,
            route
        )
        man.runScript(Walk(man, route))
    }

    fun planSeat(man: Pedestrian): Script {
        // A busy door forces the seat branch, where the man may rest on a free seat of the open
        // bench.
        return if (man.mayRest && bench.isOpen && bench.hasFreeSeat()
                    && (RandomSource.nextFloat() < 0.5f || doorBusy)) {
            val seat = checkNotNull(bench.takeSeat(man))
            buildWanderRoute(seat)
        } else {
            buildWaitAction(man)
        }
    }

    /**
     * A call with the value already held does nothing. For example, true, true, false produces
     * only two setBlocked calls.
     */
    private fun updateBusy(busy: Boolean) {
        if (doorBusy == busy) {
            return
        }
        doorBusy = busy
        notifyGate()
    }

    private fun notifyGate() {
        gateLocation.setBlocked(doorBusy)
    }

    fun bindListeners() {
        // The bench holds a single listener, so binding replaces any earlier one; the door
        // listener is added alongside any others.
        bench.listener = seatListener
        doorLocation.addListener(doorListener)
    }
}
