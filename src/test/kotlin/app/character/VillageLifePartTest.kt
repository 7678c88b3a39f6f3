/*
 * Builds TestVillage instances from command-line style options and checks the behaviour of the
 * village life part. Wind sets the tree's sway weight on track 1 of its spine and, by season, a
 * storm clip on track 0 of the "tree_add_spn" addition. A storm that calms starts again when the
 * wind returns. Enabling toggles spine playback, and a detached part ignores weather. The tests
 * also cover a forced snowman, a load callback asked for twice, the length of the rain effect, the
 * actor list by season, and how commands and keys are handled.
 */
package app.character

import app.dog.DogIdleAction
import app.ixritix.IxriTix
import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.KeyEvent
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class VillageLifePartTest : VillageTest() {
    /**
     * Gives the name of the clip on track 0 of the tree addition, or null when that track is
     * empty.
     */
    private fun stormOf(v: TestVillage) =
        (v.life.container.getChildByName("tree_add_spn") as IxriTix).spineObject.state.getCurrent(0)?.animationName

    @Test
    fun windSwaysTheTreeAndStormsBlowLeavesOrSnowBySeason() {
        val summer = TestVillage("--season", "summer", "--wind", "10")
        // load = 10 * 10 * 0.6125 / 137.8125; the sway leans against the wind
        assertEquals(-0.444f, summer.life.treeSpine!!.state.getCurrent(1).alpha, 0.001f)
        assertEquals("autumn_storm_leaf2", stormOf(summer))
        // A wind of -20 still yields a storm clip, here the winter snow one.
        assertEquals("winter_storm_snow3", stormOf(TestVillage("--season", "winter", "--wind", "-20")))
        val calm = TestVillage("--wind", "1")
        // The same formula with speed 1 gives 0.6125 / 137.8125 ≈ 0.0044, so the sway grows with
        // the square of the speed: ten times the wind gives a hundred times the weight.
        assertEquals(-0.0044f, calm.life.treeSpine!!.state.getCurrent(1).alpha, 0.001f)
        assertEquals(null, stormOf(calm))
    }

    @Test
    fun aStormThatCalmsAndReturnsToItsBandStartsAgain() {
        val v = TestVillage("--season", "summer", "--wind", "10")
        // Sets the context's wind speed and dispatches a delta that marks only the wind as
        // changed.
        fun wind(speed: Float) {
            v.host.context.setWindSpeed(speed)
            v.host.context.dispatchChange(LandscapeContextDelta().apply { wind = true })
        }
        // The 5 s calm runs first, so the storm clip checked below is the one started by the
        // return to 10.
        wind(1f)
        v.runUntil(5) { false }
        wind(10f)
        val storm = (v.life.container.getChildByName("tree_add_spn") as IxriTix).spineObject.state.getCurrent(0)
        assertEquals("autumn_storm_leaf2", storm.animationName)
        assertTrue(storm.loop)
    }

    @Test
    fun disablingThePartStopsPlaybackAndADetachedPartTakesNoWeather() {
        val v = TestVillage()
        v.life.setEnabled(false)
        assertFalse(v.life.spineManager.isPlay)
        v.life.setEnabled(true)
        assertTrue(v.life.spineManager.isPlay)
        // Once detached, a "rain" weather input must put nothing into the event queue.
        v.life.detach()
        v.host.input("weather-change", "rain")
        assertFalse(v.life.eventQueue.contains("rain"))
    }

    @Test
    fun aForcedSnowmanIsShownWhateverItsAge() {
        // The forced flag is shared state on VillageLifePart, so it is cleared in finally to leave
        // the other tests unaffected.
        VillageLifePart.setSnowmanForced(true)
        try {
            val v = TestVillage("--season", "winter")
            assertTrue(v.life.container.getChildByNameOrNullRecursive("snowman_spn") != null)
        } finally {
            VillageLifePart.setSnowmanForced(false)
        }
    }

    @Test
    fun anActorAskedAgainWhileItsArtIsCopiedInAnswersOnceItIsIn() {
        val v = TestVillage()
        val dog = v.life.dog
        // The first request starts the load; the second arrives while it is still under way, and a
        // single frame later its callback has seen the spine loaded.
        dog.whenLoaded(null)
        var loadedWhenAnswered: Boolean? = null
        dog.whenLoaded { loadedWhenAnswered = it.spineObject.isLoaded }
        v.frame()
        assertEquals(true, loadedWhenAnswered)
    }

    @Test
    fun rainStartsTheRainEffectForEightSeconds() {
        val v = TestVillage("--weather", "rain")
        assertTrue(v.life.eventQueue.contains("rain"))
        // Nine seconds outlasts the eight-second effect, so "rain" must have been removed from the
        // queue by then.
        v.runUntil(9) { false }
        assertFalse(v.life.eventQueue.contains("rain"))
        assertFalse(TestVillage("--weather", "clear").life.eventQueue.contains("rain"))
    }

    @Test
    fun theSeasonDecidesWhichActionsAreOffered() {
        val summer = TestVillage("--season", "summer").landscape.getActorList()
        val winter = TestVillage("--season", "winter").landscape.getActorList()
        assertTrue("swim" in summer && "ski" !in summer && "snowman" !in summer)
        assertTrue("ski" in winter && "skating" in winter && "swim" !in winter)
        assertTrue("grandma" in summer && "grandma" in winter)
    }

    @Test
    fun keysDispatchTheirCommandsAndUnknownNamesAreRefused() {
        val v = TestVillage()
        // runCommand reports false for an unknown name and for "3".
        assertFalse(v.life.runCommand("no_such_action"))
        assertFalse(v.life.runCommand("3"))
        // The key is handled as an event, and after one frame the dog runs DogIdleAction.
        v.life.handleEvent(KeyEvent(0, 32))
        v.frame()
        assertTrue(v.life.dog.script is DogIdleAction)
    }
}
