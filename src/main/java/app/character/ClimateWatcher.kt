/*
 * Sorts the landscape's current location into RUSSIA, CIS or WEST, and dispatches locationChanged
 * only when that region actually changes. init subscribes to location changes and computes the
 * region at once; later updates run only for deltas flagged all or id. dispose removes that same
 * listener.
 */
package app.character

import common.Config
import geo.LocationDelta
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.Signal

class ClimateWatcher(private val landscape: VillageLandscape) {
    val location
        get() = landscape.context.getLocation()

    val locationChanged: Signal = Signal()

    enum class Region {
        RUSSIA, CIS, WEST
    }

    fun dispose() {
        location.onChange.remove(this::onLocationChange)
    }

    private fun onLocationChange(e: Event) {
        val delta = (e as DeltaEvent).delta as LocationDelta
        if (!(delta.all || delta.id)) return
        updateRegion()
    }

    private fun setRegion(value: Region) {
        if (region == value) return

        region = value
        locationChanged.dispatch(this)
    }

    private fun updateRegion() {
        val info = location.getInfo()
        // Russia takes priority over CIS. With Config.checkDistribution set, a platform
        // distribution of "russia" also counts.
        val inRussia = info.isRussia() || info.isRussianRegion() || (Config.checkDistribution && Platform.getDistribution() == "russia")
        val region = if (inRussia) Region.RUSSIA else if (info.isCis()) Region.CIS else Region.WEST
        setRegion(region)
    }

    @set:JvmName("assignRegion")
    var region: Region = Region.RUSSIA
        private set(value) {
            field = value
        }

    fun init() {
        location.onChange.add(this::onLocationChange)
        updateRegion()
    }
}
