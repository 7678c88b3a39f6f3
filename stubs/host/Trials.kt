// Stand-in for the host app's trials: for each landscape with trial days in its catalogue entry,
// the host keeps the date of its first start (its own or one of its parts') in a small file in
// the user's home, and starts it only until the days have passed. Nothing extends a trial.
package host

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Properties
import yo.lib.mp.model.landscape.LandscapeInfo

class Trials(private val store: File = File(System.getProperty("user.home"), ".landscape-host-trials")) {
    /**
     * Why [info] may not start now, or null when it may. The first start of a landscape with a
     * trial is recorded here; a date that cannot be read counts as long past.
     */
    fun refusal(info: LandscapeInfo): String? {
        if (info.trialDaysCounter <= 0) return null
        val firstStarts = Properties()
        if (store.exists()) store.reader().use { firstStarts.load(it) }
        val now = Instant.now()
        val first = firstStarts.getProperty(info.name)?.let { runCatching { Instant.parse(it) }.getOrDefault(Instant.EPOCH) }
        if (first == null) {
            firstStarts.setProperty(info.name, now.toString())
            store.writer().use { firstStarts.store(it, "The first start of each landscape with a trial") }
            return null
        }
        // A first start later than now (the clock set back, or the date moved ahead) passes nothing.
        if (!first.isAfter(now) && Duration.between(first, now).toDays() < info.trialDaysCounter) return null
        return "${info.name}'s ${info.trialDaysCounter}-day trial is over (first started $first)"
    }
}
