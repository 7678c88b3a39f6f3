// Stand-in for the host's platform facade (platform.Platform): simulated time and the app's
// distribution name.
package platform

import time.Clock

object Platform {
    fun now(): Long = Clock.now()

    /** A seed for random sources: the current time. */
    fun getRandomSeed(): Long = Clock.now()

    /** The thread the caller runs on: the host's main thread here. */
    fun currentThreadOrNull() = common.Threads.getMainThread()

    fun getDistribution(): String = System.getProperty("host.distribution", "")
}
