// Stand-in for the host and the town landscape that holds the bench (`part BenchSitter`): a street
// at depth 40 running from a gate (x 100) past a house door (x 600, depth 0) to the east end;
// a bench of two seats at depth 10. Twelve men come from the east end, one every 3 seconds: each
// third walks to the door and arrives there, the others pass by, and the bench sitter plans each
// to a seat or to wait at the door.
package host

import bench.BenchSitter
import pedestrian.Pedestrian
import pedestrian.Walk
import seating.Bench
import town.Area
import town.DoorLocation
import town.GateLocation
import town.Location
import town.RoutePoint
import town.Street

val BENCH_SITTER = Part { host ->
    val life = streetLife(host.context)
    val bench = Bench(10, 400f, 440f)
    val door = DoorLocation(Area(600f, 0f, 20f))
    val gate = GateLocation(Area(100f, 40f, 30f))
    val east = Location(Area(960f, 40f, 0f))
    val sidewalk = Location(Area(600f, 40f, 0f))
    sidewalk.link(gate)
    sidewalk.link(door)
    sidewalk.link(east)
    val sitter = BenchSitter(Street(40), bench, door, gate, 15f)
    sitter.bindListeners()
    object : Piece() {
        val men = ArrayList<Pedestrian>()
        var nextIn = 1000L
        var blocked = false

        override fun tick(dt: Long) {
            if (gate.isBlocked != blocked) {
                blocked = gate.isBlocked
                Trace.line("benchsitter: gate ${if (blocked) "blocked" else "free"}")
            }
            nextIn -= dt
            if (nextIn > 0 || men.size == 12) return
            nextIn = 3000
            val man = Pedestrian(life).also { it.name = "man-${men.size + 1}" }
            men.add(man)
            man.worldX = east.area.position.x
            man.worldZ = east.area.position.y
            host.stage.addChild(man)
            if (men.size % 3 == 1) {
                Trace.line("benchsitter: ${man.name} comes to the door")
                val route = ArrayList<RoutePoint>()
                life.router.pathFinder.findPath(door, east, route)
                man.runScript(Walk(man, route).also {
                    it.onComplete = { walk -> if (!walk.isCancelled) door.manArrived(man) }
                })
            } else {
                Trace.line("benchsitter: ${man.name} passes by; free seats ${bench.seats.count { it.occupant == null }}")
                man.runScript(sitter.planSeat(man))
            }
        }

        override fun report() {
            Trace.line("benchsitter: gate ${if (gate.isBlocked) "blocked" else "free"}, at the door ${door.area.men.map { it.name }}")
            for (m in men) {
                val seat = bench.seats.indexOfFirst { it.occupant == m }.let { if (it < 0) "-" else "$it" + if (m.seat != null) " (sits)" else " (kept)" }
                Trace.line("benchsitter: ${m.name} x=%.0f z=%.1f seat %s, %s".format(m.worldX, m.worldZ, seat, m.script?.javaClass?.simpleName ?: "no script"))
            }
        }
    }
}
