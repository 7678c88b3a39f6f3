package app.street.vehicle

import app.street.StreetLife

/** A taxi; a lit one shows its roof sign lit. */
class TaxiSymbol(streetLife: StreetLife) : Car(streetLife, "TaxiSymbol", "taxi", "taxi-lit") {
    var taxiLit = false

    override fun initVariant() {
        // The variant picks a sprite: 0 is "taxi", 1 is "taxi-lit".
        variant = if (taxiLit) 1 else 0
    }
}
