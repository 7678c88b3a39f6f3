// Stand-in for the host: a motorbike on the street on its own (`part Harley`, `part Vespa`), a
// driver and a passenger seated on it; a first driver is seated and then replaced.
package host

import app.vehicle.HarleySymbol
import app.vehicle.VehicleSymbol
import app.vehicle.VespaSymbol
import people.Man

val HARLEY = Part { host -> vehiclePiece(host, HarleySymbol(streetLife(host.context)), "harley") }

val VESPA = Part { host -> vehiclePiece(host, VespaSymbol(streetLife(host.context)), "vespa") }

private fun vehiclePiece(host: PartHost, bike: VehicleSymbol, tag: String): Piece {
    val riders = listOf("driver-1", "driver-2", "passenger").map { name -> Man().also { it.name = name } }
    fun seated() = riders.joinToString { "${it.name} " + if (it.isDisposed) "disposed" else "at (%.1f, %.1f)".format(it.worldX, it.worldY) }
    bike.seatDriver(riders[0])
    bike.seatDriver(riders[1])
    bike.seatPassenger(riders[2])
    Trace.line("$tag: ${seated()}")
    putOnStreet(host, bike)
    Trace.line("$tag: on the street, variant ${bike.variant}, sprite ${bike.sprite?.name}, ${describe(bike)}")
    return object : SymbolPiece(bike, tag) {
        override fun dispose() {
            super.dispose()
            Trace.line("$tag: disposed; ${seated()}")
        }
    }
}
