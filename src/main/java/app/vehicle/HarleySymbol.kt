/*
 * Sets up the Harley sprites, speed, acceleration, anchor and size. Its seat points are scaled by
 * 0.35 times the landscape vector scale, so with a scale of 1 the driver sits at (-19.95, -21).
 */
package app.vehicle

import geom.Vector2
import app.streetlife.StreetLife

class HarleySymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "HarleySymbol") {
    init {
        spriteNames = arrayOf(
            "harley-01",
            "harley-02",
            "harley-03",
            "harley-04",
        )
        setMaxSpeed(204f)
        setAccelerationRange(0.06f, 0.15f)
        setAnchor(48f, -83f)
        setSize(120f, 40f)
        val s = 0.35f * landscapeVectorScale
        driverSitPoint = Vector2(-57f * s, -60f * s)
        passengerSitPoint = Vector2(-85f * s, -62f * s)
    }
}
