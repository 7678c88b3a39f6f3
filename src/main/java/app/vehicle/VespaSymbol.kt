/*
 * Configures the Vespa. Its seat points and turn rate both scale with the landscape vector scale:
 * at a scale of 2, s is 0.7, the driver sits at (-21, -50.4) and turnRate is 0.0002.
 */
package app.vehicle

import geom.Vector2
import app.streetlife.StreetLife

class VespaSymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "VespaSymbol") {

    init {
        val SYMBOL_SCALE = 0.35f
        val s = SYMBOL_SCALE * streetLife.getLandscapeVectorScale()

        setMaxSpeed(160f)
        setAccelerationRange(0.06f, 0.15f)

        setAnchor(42f, -91f)
        setSize(140f, 50f)

        // The passenger sits 30 scaled units behind the driver, at the same height.
        this.driverSitPoint = Vector2(-30f * s, -72f * s)
        this.passengerSitPoint = Vector2(-60f * s, -72f * s)

        this.turnRate = streetLife.getLandscapeVectorScale() * 0.0001f

        spriteNames = arrayOf(
            "vespa-01",
            "vespa-02",
            "vespa-03",
            "vespa-04"
        )
    }
}
