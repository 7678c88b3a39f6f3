// Stand-in for the host's platform facade (platform.Platform): simulated time and the app's
// distribution name.
package platform

import time.Clock

object Platform {
    fun getInstance() = this

    fun currentTime(): Long = Clock.now()

    fun currentTimeMillis(): Long = Clock.now()

    fun now(): Long = Clock.now()

    /** A seed for random sources: the current time. */
    fun getRandomSeed(): Long = Clock.now()

    fun getSeed(): Long = getRandomSeed()

    fun seed(): Long = getRandomSeed()

    fun getTime(): Long = Clock.now()

    /** The thread the caller runs on: the host's main thread here. */
    fun currentThreadOrNull() = common.Threads.getMainThread()

    fun getDistribution(): String = System.getProperty("host.distribution", "")
}
