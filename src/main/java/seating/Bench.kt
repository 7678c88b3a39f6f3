package seating

import pedestrian.Pedestrian
import town.RoutePoint

/** A bench at depth [z] with a seat at each of [seatXs]; its listener learns of each man who sits down. */
class Bench(val z: Int, vararg seatXs: Float) {
    interface SeatListener {
        fun onManSeated(seat: Seat, man: Pedestrian)
    }

    var listener: SeatListener? = null
    var isOpen = true
    /**
     * One seat for each x, in the order given. With no x the bench has no seats.
     */
    val seats = seatXs.map { Seat(this, it) }

    fun hasFreeSeat() = seats.any { it.occupant == null }

    /** Keeps a free seat for [man]; null when none is free. */
    fun takeSeat(man: Pedestrian): Seat? = seats.firstOrNull { it.occupant == null }?.also { it.occupant = man }

    /**
     * takeSeat marks the first free seat taken at once, so no second man is given it. sit sets
     * only man.seat and leaves occupant as takeSeat set it.
     */
    fun sit(seat: Seat, man: Pedestrian) {
        man.seat = seat
        listener?.onManSeated(seat, man)
    }
}

/** A seat at [x] on [bench]; [occupant]: the man it is kept for or who sits on it. */
class Seat(val bench: Bench, val x: Float) {
    var occupant: Pedestrian? = null
}

/** The last step of a walk to a seat, onto [seat]; [animation]: how he sits down, null for the usual way. */
class SeatStep(val animation: String?, val seat: Seat) : RoutePoint() {
    init {
        // The seat's x and the bench depth, so the walk ends exactly on the seat.
        x = seat.x
        z = seat.bench.z.toFloat()
    }
}
