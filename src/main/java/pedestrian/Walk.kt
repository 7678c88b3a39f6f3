package pedestrian

import app.random.RandomSource
import scripting.Script
import seating.SeatStep
import town.RoutePoint
import kotlin.math.hypot

/**
 * Walks [man] along [route], point by point at his speed. A seated man first sits out his rest
 * (3 to 8 seconds) and gets up. With sit-on-finish, at the end he sits down on the seat of the
 * route's last step. [onComplete] is called when the walk ends, done or cancelled.
 */
class Walk(private val man: Pedestrian, private val route: List<RoutePoint>) : Script() {
    var onComplete: ((Script) -> Unit)? = null
    var sitOnFinish = false
    private var next = 0
    /**
     * Milliseconds, drawn once per walk: 3000 plus up to 5000, so he sits 3 to 8 seconds before
     * getting up.
     */
    private var rest = 3000 + RandomSource.nextFloat() * 5000

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        val seat = man.seat
        if (seat != null) {
            rest -= dt
            if (rest > 0) return
            seat.occupant = null
            man.seat = null
        }
        // The distance this frame allows. What is left after reaching a point carries on to the
        // next, so one long frame can pass several points.
        var step = man.speed * dt
        while (next < route.size) {
            val p = route[next]
            // A NaN coordinate gives a zero delta, so he keeps his place on that axis.
            val dx = (if (p.x.isNaN()) man.worldX else p.x) - man.worldX
            val dz = (if (p.z.isNaN()) man.worldZ else p.z) - man.worldZ
            val d = hypot(dx, dz)
            if (d > step) {
                man.worldX += dx / d * step
                man.worldZ += dz / d * step
                // A move along z alone keeps his facing.
                if (dx != 0f) man.direction = if (dx < 0) 1 else 2
                return
            }
            man.worldX += dx
            man.worldZ += dz
            step -= d
            next++
        }
        // Reached once every point is passed, and at once for an empty route.
        finish()
    }

    override fun onFinish() {
        val last = route.lastOrNull()
        if (sitOnFinish && isSuccess && last is SeatStep) {
            last.seat.bench.sit(last.seat, man)
        }
        onComplete?.invoke(this)
    }
}
