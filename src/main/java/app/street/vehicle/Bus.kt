package app.street.vehicle

import app.street.StreetLife

/** A bus, or a private bus in its own paint. */
class Bus(streetLife: StreetLife) : Car(streetLife, "BusSymbol", "bus", "bus-private") {
    var isPrivateBus = false

    override fun initVariant() {
        // The variant picks a sprite: 0 is "bus", 1 is "bus-private".
        variant = if (isPrivateBus) 1 else 0
    }
}
