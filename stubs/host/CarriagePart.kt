// Stand-in for the host: the baby carriage on the street on its own (`part Carriage`).
package host

import app.symbol.CarriageSymbol

val CARRIAGE = Part { host ->
    val carriage = CarriageSymbol(streetLife(host.context))
    putOnStreet(host, carriage)
    val hit = carriage.hitRect
    Trace.line("carriage: skin ${carriage.skin}, tint %06x, label ${carriage.label}, angles %.2f %.2f, size %.1f x %.1f, hit area (%.1f, %.1f) %.1f x %.1f".format(
        carriage.palette, carriage.sprite?.rotation, carriage.shadow?.rotation, carriage.width, carriage.height, hit.x, hit.y, hit.width, hit.height))
    SymbolPiece(carriage, "carriage")
}
