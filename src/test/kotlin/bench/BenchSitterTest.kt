/*
 * Tests BenchSitter on a street built by hand: a bench, a door area at x 600, and a gate area at
 * (100, 40), linked through a location at (600, 40). Pedestrians are ticked or planned directly.
 * The tests check that a man at the door blocks the gate until he walks to it, and that planSeat
 * sends passers-by to a free seat with a Walk or to wait with a PathAction once none is free.
 */
package bench

import host.Trace
import host.streetLife
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import pedestrian.PathAction
import pedestrian.Pedestrian
import pedestrian.Walk
import rs.lib.mp.thread.ThreadController
import seating.Bench
import town.Area
import town.DoorLocation
import town.GateLocation
import town.Location
import town.Street
import yo.lib.mp.gl.landscape.context.LandscapeContext

class BenchSitterTest {
    /**
     * JUnit's default lifecycle makes a new instance for each test, so every test gets a fresh
     * street, bench, door, gate and sitter.
     */
    private val life = streetLife(LandscapeContext(ThreadController())).also { Trace.enabled = false }
    private val bench = Bench(10, 400f, 440f)
    private val door = DoorLocation(Area(600f, 0f, 20f))
    private val gate = GateLocation(Area(100f, 40f, 30f))
    /**
     * The sitter's listeners are bound as it is built, before any test reports a man at the door.
     */
    private val sitter = BenchSitter(Street(40), bench, door, gate, 15f).also { it.bindListeners() }

    /**
     * This init runs after the fields above, so gate and door exist when they are linked.
     */
    init {
        Location(Area(600f, 40f, 0f)).also {
            it.link(gate)
            it.link(door)
        }
    }

    private fun man(x: Float) = Pedestrian(life).also { it.worldX = x }

    @Test
    fun aManAtTheDoorBlocksTheGateWhileHeUsesItThenWalksToTheGate() {
        // One who may not rest stands at the door (a seated man may go back to the door and stay).
        val man = man(600f).also { it.mayRest = false }
        door.manArrived(man)
        assertTrue(gate.isBlocked)
        val blocked = ArrayList<Boolean>()
        // 3600 ticks of 16 ms each (1000/60 in integer division), about 57.6 s.
        repeat(60 * 60) {
            man.tick(1000 / 60)
            blocked.add(gate.isBlocked)
        }
        assertEquals(listOf(100f, 40f), listOf(man.worldX, man.worldZ))
        assertFalse(gate.isBlocked)
        assertEquals(null, man.script)
        // The gate is blocked for a stretch and then stays free; it is never blocked again.
        assertEquals(listOf(true, false), blocked.distinct())
    }

    @Test
    fun aBusyDoorSendsAPasserByToAFreeSeatOrToWaitWhenNoneIsFree() {
        door.manArrived(man(600f))
        assertTrue(gate.isBlocked)
        // The man at the door may have taken a seat himself.
        while (bench.hasFreeSeat()) {
            assertTrue(sitter.planSeat(man(900f)) is Walk)
        }
        assertTrue(sitter.planSeat(man(900f)) is PathAction)
    }
}
