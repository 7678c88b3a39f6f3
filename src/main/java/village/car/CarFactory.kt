/*
 * Builds street vehicles by weighted random choice. Each createCar call builds a fresh table of
 * newly constructed candidates, some with randomized flags, picks one, casts it to Car and
 * prepares it before returning it.
 */
package village.car

import util.WeightedRandom
import app.street.StreetFactory
import app.street.StreetLife
import app.street.vehicle.Bus
import app.street.vehicle.Car
import app.street.vehicle.Gate
import app.street.vehicle.Motorbike
import app.street.vehicle.SportsCar
import app.street.vehicle.TaxiSymbol
import app.street.vehicle.Truck
import app.street.vehicle.WvBugSymbol
import kotlin.random.Random
import rs.core.severe

class CarFactory(streetLife: StreetLife) : StreetFactory(streetLife) {

    /**
     * Every candidate is constructed on each call, even the ones not picked. The weights written
     * here add up to 0.9.
     */
    private fun createParts(): WeightedRandom<Any> {
        return WeightedRandom(
            0.2f to WvBugSymbol(streetLife),
            0.2f to SportsCar(streetLife),
            0.1f to Gate(streetLife),
            0.1f to TaxiSymbol(streetLife).also {
                it.taxiLit = true
            },
            0.2f to Truck(streetLife),
            0.05f to Motorbike(streetLife).also {
                // On average, about half of the motorbikes are made small.
                if (Random.nextFloat() < 0.5) {
                    it.isSmallScale = true
                }
            },
            0.01f to Bus(streetLife).also {
                if (Random.nextFloat() < 0.5) {
                    it.isPrivateBus = true
                }
            },
            0.01f to SportsCar(streetLife).also {
                // This is the rare variant: a posh sports car that jumps, with its jump dx range
                // set from 0.15 to 0.2.
                it.isPoshCar = true
                it.isJumping = true
                it.jumpDxRange.set(0.15f, 0.2f)
            },
            0.01f to createPole(),
            0.02f to createBin(),
        )
    }

    override fun createCar(): Car {
        val weightedRandom = createParts()
        val result = weightedRandom.pick() as Car
        // An empty child list is only logged, and the car is still prepared and returned.
        if (result.getChildren().isEmpty()) {
            severe("car no children")
        }
        result.prepare()
        return result
    }

}
