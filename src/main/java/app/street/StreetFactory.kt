package app.street

import app.street.vehicle.Car

/** Makes the objects that come along a street: each street picks its own cars. */
abstract class StreetFactory(val streetLife: StreetLife) {
    /**
     * Called for each car, so each street decides which Car type comes along and how it is set.
     */
    abstract fun createCar(): Car

    /** A pole by the road, carried past like a car. */
    fun createPole(): Car = Car(streetLife, "PoleSymbol")

    /** A bin by the road, carried past like a car. */
    fun createBin(): Car = Car(streetLife, "BinSymbol")
}
