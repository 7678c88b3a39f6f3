// Stand-in for the host's platform facade (platform.Platform): simulated time and the app's
// distribution name.
package platform

import time.Clock

object Platform {
    fun getInstance() = this

    fun currentTime(): Long = Clock.now()

    fun getDistribution(): String = System.getProperty("host.distribution", "")
}
