// Stand-in for the host and the street landscape: the street's car factory on its own
// (`part CarFactory`), asked for a car every 3 seconds; each car goes on the street, and is taken
// off once it has driven out of the view.
package host

import app.street.vehicle.Bus
import app.street.vehicle.Car
import app.street.vehicle.Motorbike
import app.street.vehicle.SportsCar
import app.street.vehicle.TaxiSymbol
import village.car.CarFactory

val CAR_FACTORY = Part { host ->
    val factory = CarFactory(streetLife(host.context))
    object : Piece() {
        val cars = ArrayList<Car>()
        var nextIn = 0L

        override fun tick(dt: Long) {
            cars.filter { it.state == 2 }.forEach {
                Trace.line("carfactory: ${it.javaClass.simpleName} has driven out")
                it.dispose()
                cars.remove(it)
            }
            nextIn -= dt
            if (nextIn > 0) return
            nextIn = 3000
            val car = factory.createCar()
            val flags = when (car) {
                is TaxiSymbol -> " taxiLit=${car.taxiLit}"
                is Motorbike -> " isSmallScale=${car.isSmallScale}"
                is Bus -> " isPrivateBus=${car.isPrivateBus}"
                is SportsCar -> " isPoshCar=${car.isPoshCar} isJumping=${car.isJumping} jumpDx=${car.jumpDxRange.min}..${car.jumpDxRange.max}"
                else -> ""
            }
            Trace.line("carfactory: picked ${car.javaClass.simpleName}$flags, sprite ${car.sprite?.name}, scale %.3f".format(car.scale))
            cars.add(car)
            host.stage.addChild(car)
            car.start()
        }

        override fun report() = cars.forEach { Trace.line("carfactory: ${it.javaClass.simpleName} ${describe(it)} y=%.1f".format(it.worldY)) }

        override fun dispose() = cars.forEach { it.dispose() }
    }
}
