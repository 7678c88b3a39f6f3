package pedestrian

import app.streetlife.StreetLife
import people.Man
import seating.Seat

/**
 * A man who walks the routes of [world], at 0.05 units a millisecond. [mayRest]: whether he may
 * sit down on a bench; [seat]: the seat he sits on.
 */
class Pedestrian(val world: StreetLife, var mayRest: Boolean = true) : Man() {
    var seat: Seat? = null

    init {
        // 0.05 units a millisecond is 50 units a second.
        speed = 0.05f
    }
}
