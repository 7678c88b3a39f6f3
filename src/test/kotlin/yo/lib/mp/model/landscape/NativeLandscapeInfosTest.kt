/*
 * Loads the built-in landscape descriptions and checks what lands in the collection: eleven
 * entries with distinct names and ids, the sizes, horizon and action list of some manifests, and
 * the trial settings of each.
 */
package yo.lib.mp.model.landscape

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class NativeLandscapeInfosTest {
    @Test
    fun loadRegistersEveryDescriptionWithItsValuesAndTrialOverrides() {
        NativeLandscapeInfos.load()
        // associateBy keeps the last info per name, so a count of 11 also shows that no name
        // repeats.
        val byName = LandscapeInfoCollection.infos.values.associateBy { it.name }
        assertEquals(11, byName.size)
        assertEquals(11, byName.values.map { it.id }.toSet().size)

        val village = byName.getValue("Village").manifest
        assertEquals(listOf(960, 960, 650), listOf(village.width, village.height, village.horizonLevel))
        val actions = village.actions!!.ids
        assertEquals(48, actions.size)
        assertEquals(listOf("#1", "#2", "#test_grandpa"), actions.take(3))
        assertEquals("axe", actions.last())
        assertEquals(listOf(1786, 1200, 388), byName.getValue("Town").manifest.let { listOf(it.width, it.height, it.horizonLevel) })
        assertNull(byName.getValue("Sky").manifest.horizonLevel)
        assertNull(byName.getValue("Ocean").manifest.actions)

        for (name in byName.keys) {
            val info = byName.getValue(name)
            // Only Station and Ocean have a 7-day trial counter and no rewarded trial.
            val trial = name == "Station" || name == "Ocean"
            assertEquals(if (trial) 7 else 0, info.trialDaysCounter, name)
            assertEquals(!trial, info.rewardedTrial, name)
        }
    }
}
