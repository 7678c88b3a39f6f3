package app.time

import java.time.Instant
import java.time.ZoneOffset

object TimeUtil {
    /** Milliseconds since the epoch. */
    fun now(): Long = System.currentTimeMillis()

    /** The day of the year (1-366) of a local time given in epoch milliseconds. */
    fun dayOfYear(localTimeMs: Long): Int = Instant.ofEpochMilli(localTimeMs).atZone(ZoneOffset.UTC).dayOfYear
}
