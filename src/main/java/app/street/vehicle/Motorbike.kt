package app.street.vehicle

import app.street.StreetLife

/** A motorbike; at the small scale it is drawn at 0.7 of its size. */
class Motorbike(streetLife: StreetLife) : Car(streetLife, "MotorbikeSymbol") {
    var isSmallScale = false

    override fun onReset() {
        // The scale is set only when small; otherwise it is left as it is.
        if (isSmallScale) {
            setScale(0.7f)
        }
    }
}
