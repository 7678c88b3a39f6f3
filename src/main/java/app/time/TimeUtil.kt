package app.time

import java.time.Instant
import java.time.ZoneOffset
import time.Clock

/**
 * Local times are read at UTC so that no zone shift is added; e.g. 0 gives day 1.
 */
object TimeUtil {
    /** Milliseconds since the epoch, on the host's clock (the one the landscape's timestamps use). */
    fun now(): Long = Clock.now()

    /** The day of the year (1-366) of a local time given in epoch milliseconds. */
    fun dayOfYear(localTimeMs: Long): Int = Instant.ofEpochMilli(localTimeMs).atZone(ZoneOffset.UTC).dayOfYear
}
