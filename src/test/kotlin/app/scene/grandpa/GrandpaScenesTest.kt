package app.scene.grandpa

import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scripting.Script

/**
 * Grandpa's scenes started by landscape actions, and the ones he picks himself.
 */
class GrandpaScenesTest : VillageTest() {
    /** Runs the landscape action [name] and returns the scene it gives grandpa. */
    private fun TestVillage.start(name: String): Script {
        assertTrue(life.runCommand(name), name)
        // One frame so that the action's scene is set on grandpa.
        frame()
        return checkNotNull(life.grandpa.script) { name }
    }

    /** Starts grandpa's own life once he is loaded, as the village does with its actors. */
    private fun TestVillage.startGrandpasLife() {
        // His schedule only starts once he is loaded; before that it would have no actor to drive.
        life.grandpa.whenLoaded { life.grandpaSchedule.start() }
    }

    /**
     * Rain sends grandpa home from the scenes that react to it, well before their time is up
     * (180 s on the bench and with the coffee or the scythe, 120 s at the mushrooms): the queued
     * tunes, sips and strokes are dropped; at the apple tree the umbrella takes him in at once.
     */
    @Test
    fun rainSendsGrandpaHome() {
        // The seconds are the time allowed after the rain: for the guitar 30 + 90 = 120 s, under
        // its 180 s.
        for ((action, seconds) in listOf("guitar" to 90, "cup" to 120, "scythe" to 140, "mushroom" to 120, "tree" to 45)) {
            val village = TestVillage("--season", "summer")
            val scene = village.start(action)
            // The rain comes 30 s into each scene.
            village.runUntil(30) { false }
            village.host.input("weather-change", "rain")

            assertTrue(village.runUntil(seconds) { scene.isFinished }, "$action: ${village.life.grandpa.trackNames[0]}")
            assertFalse(village.life.grandpa.isVisible, "$action: he is in the house")
        }
    }

    /** Before six in the evening grandpa keeps flying the kite; after six he rolls it up and goes in. */
    @Test
    fun theKiteFliesUntilSixInTheEvening() {
        val day = TestVillage("--hour", "12", "--wind", "8")
        val kite = day.start("kite")
        // Two minutes at noon and the kite still flies.
        day.runUntil(120) { false }
        assertFalse(kite.isFinished)

        val evening = TestVillage("--hour", "18", "--wind", "8")
        val lateKite = evening.start("kite")
        // At 18 exactly he already packs up, within 60 s.
        assertTrue(evening.runUntil(60) { lateKite.isFinished })
    }

    /**
     * Left to himself, grandpa runs only a scene whose rules fit the weather: in summer rain none
     * does and he stays in; in falling winter snow, one of those that allow it.
     */
    @Test
    fun grandpaPicksOnlyScenesThatFitTheWeather() {
        val rain = TestVillage("--season", "summer", "--weather", "rain")
        rain.startGrandpasLife()
        rain.runUntil(60) { false }
        // A whole minute of summer rain and he never leaves the house.
        assertNull(rain.life.grandpa.script)

        val snow = TestVillage("--season", "winter", "--weather", "snow", "--temp", "-5")
        snow.startGrandpasLife()
        assertTrue(snow.runUntil(40) { snow.life.grandpa.script != null })
        val scene = snow.life.grandpa.script
        // Any one of the four is accepted, since the pick is open among them.
        assertTrue(scene is SkiScene || scene is IceSkatingScene || scene is WinterFishingScene || scene is SnowmanScene, "$scene")
    }

}
