/*
 * Base vehicle that owns up to one seated driver and one seated passenger, positions them at
 * subclass-set seat points, and disposes them along with itself. Taps cycle the speed, and ticks
 * move and animate the vehicle only while state is 0.
 */
package app.vehicle

import geom.Vector2
import people.Man
import app.street.vehicle.VehicleCatalog
import app.streetlife.StreetLife
import app.util.MathUtil
import app.wheeled.WheeledSymbol
import rs.lib.mp.pixi.RsMotionEvent

abstract class VehicleSymbol(streetLife: StreetLife, symbolName: String) : WheeledSymbol(streetLife, symbolName, 0.35f) {
    private var tapCount = 0
    private var passengerMan: Man? = null
    /**
     * Subclasses must set both seat points in their init before any seat call, since they are
     * lateinit.
     */
    protected lateinit var passengerSitPoint: Vector2

    private var driverMan: Man? = null
    protected lateinit var driverSitPoint: Vector2

    override fun initVariant() {
        super.initVariant()
        // A variant of -1 is replaced with a random index into the catalog's variants.
        if (variant == -1) {
            variant = MathUtil.randomIndex(VehicleCatalog.INSTANCE.getVariants())
        }
    }

    override fun doDispose() {
        val driver = driverMan
        // Men already disposed are skipped, so a disposal is never repeated here.
        if (driver != null && !driver.isDisposed) {
            driver.dispose()
        }

        val passenger = passengerMan
        if (passenger != null && !passenger.isDisposed) {
            passenger.dispose()
        }
        super.doDispose()
    }

    override fun doTap(event: RsMotionEvent) {
        super.doTap(event)
        var v = vx
        // Each tap derives speed from vx, not from the current speed, so with vx = 100 the taps
        // give 50, 50, 400, and then the cycle repeats.
        if (tapCount % 3 == 0) v /= 2
        if (tapCount % 3 == 1) v /= 2
        if (tapCount % 3 == 2) v *= 4
        speed = v
        tapCount += 1
    }

    fun seatDriver(man: Man) {
        // Seating the same man again does nothing; seating a different man disposes the previous
        // one.
        if (driverMan === man) return

        val current = driverMan
        current?.dispose()

        driverMan = man
        man.setWorldX(driverSitPoint.data[0])
        man.setWorldY(driverSitPoint.data[1])
        addChild(man)
    }

    fun seatPassenger(man: Man) {
        if (passengerMan === man) return

        val current = passengerMan
        current?.dispose()

        passengerMan = man
        man.setWorldX(passengerSitPoint.data[0])
        man.setWorldY(passengerSitPoint.data[1])
        addChild(man)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // At any state other than 0, only the base tick runs.
        if (state == 0) {
            updateMotion(dt.toFloat(), speed, turnRate)
            updateFrame(dt.toFloat())
        }
    }
}
