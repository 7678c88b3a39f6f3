/*
 * Takes the "village_new_year" screenshot in a still winter village. After a second, grandpa and
 * grandma both hold "patty_cake/confused" at track time 124/30 s, the snowman's parent is visible,
 * and grandma stands exactly 80 px to grandpa's right.
 */
package app.character

import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VillageShotControllerTest : VillageTest() {
    @Test
    fun newYearShotFreezesGrandpaAndGrandmaConfusedBesideTheSnowman() {
        val v = TestVillage("--season", "winter", "--still")
        v.landscape.onScreenshot("village_new_year") {}
        v.runUntil(1) { false }
        for (human in listOf(v.life.grandpa, v.life.grandma)) {
            val entry = human.spineObject.state.getCurrent(0)
            assertEquals("patty_cake/confused", entry.animationName)
            assertEquals(124f / 30f, entry.trackTime, 0.001f)
        }
        assertTrue(v.life.snowmanSpine!!.parent!!.isVisible)
        assertEquals(80f, v.life.grandma.worldX - v.life.grandpa.worldX)
    }
}
