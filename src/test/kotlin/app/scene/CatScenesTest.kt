package app.scene

import app.scene.grandpa.GrandpaFishingScript
import app.street.animal.CatDestinationScript
import app.street.animal.FisherBehavior
import app.street.animal.FishingTreeActivity
import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The cat's scenes with the humans: grandma's play, and grandpa's bucket while he sleeps. */
class CatScenesTest : VillageTest() {
    /**
     * JUnit makes a new instance, so a new village, for each test; fishingCatScenario makes its
     * own villages instead.
     */
    private val village = TestVillage()
    private val life = village.life

    /**
     * "grandma_cat_play": grandma and the cat open the game together, play their rounds in step
     * and end together; both are released and she goes home.
     */
    @Test
    fun catPlayScene() {
        val run = SceneRun(village, life.grandma, life.cat)
        assertTrue(life.runCommand("grandma_cat_play"))
        // The condition is never met, so all 140 s run and the scene has to end well within them.
        run.run(140) { false }

        val hers = run.clips(life.grandma, "play_cat/")
        assertEquals("play_cat/start", hers.first().second)
        assertEquals("play_cat/end", hers.last().second)
        run.assertInStep(hers, run.clips(life.cat, "scene/play/"))
        // The cat's clip names must match hers leaf by leaf: "play_cat/start" and
        // "scene/play/start" both give "start".
        assertEquals(hers.map { it.second.substringAfter('/') }, run.names(life.cat, "scene/play/").map { it.substringAfterLast('/') })
        run.assertScenesReleased()
    }

    /**
     * The cat at the bucket of fisher grandpa, who sleeps: it asks him, he answers, and it starts
     * the scene as it goes to the bucket. He wakes up as it is busted, in step; it runs off, comes
     * back to its spot and sits, and he falls asleep again. Both get their AI back (he once asleep
     * again). Sitting down at its spot the cat asks him or fishes alone, at random, and he may wake
     * up before it asks: villages are made until it asks.
     */
    @Test
    fun fishingCatScenario() {
        // Each try that gets the cat to ask returns from the test; only 30 tries without an ask
        // reach the error below.
        repeat(30) {
            val village = TestVillage()
            val life = village.life
            val grandpa = GrandpaFishingScript(life.grandpa).apply { flags = 1u }
            life.grandpa.runScriptWhenLoaded(grandpa)
            val cat = life.cat
            cat.whenLoaded { cat.runScript(CatDestinationScript(cat).also { it.destination = FishingTreeActivity(it) }) }
            val run = SceneRun(village, life.grandpa, cat)
            // Within 10 s the innermost script of the cat must be the fisher behavior; the x it
            // stands at then is its spot.
            assertTrue(run.run(10) { run.running(cat) is FisherBehavior })
            val fisher = run.running(cat) as FisherBehavior
            val spot = cat.worldX
            // grandpa falls asleep (the mark his sleep posts)
            grandpa.scriptQueue.post(grandpa.TypedScript("fishing_sleep"))
            // The fisher's first command is taken as its ask; without one in 30 s this village is
            // dropped and another is made.
            if (!run.run(30) { fisher.currentCommand != null }) return@repeat
            // a wake-up of his own before it asked is not the scene's
            val woken = run.clips(life.grandpa, "fishing_sleep_end").size
            var farthest = spot
            var sat = Float.NaN
            // Unit means "not seen yet", so that a null AI while busted is still recorded and
            // fails the check below.
            var bustedAi: Any? = Unit
            assertTrue(run.run(120) {
                if (run.names(life.grandpa).lastOrNull() == "fishing_cat_busted" && bustedAi == Unit) bustedAi = grandpa.ai
                // The run-off is tracked only from the bust clip until the cat sits, so earlier
                // walking does not count.
                if ("scene/fisher/fishing_busted" in run.names(cat) && sat.isNaN()) {
                    farthest = minOf(farthest, cat.worldX)
                    if (run.names(cat).last() == "sit/start") sat = cat.worldX
                }
                // Done once it sits and the fisher's AI is released.
                !sat.isNaN() && fisher.ai == null
            })

            run.assertInStep(run.clips(cat, "scene/fisher/fishing_busted"), run.clips(life.grandpa, "fishing_sleep_end").drop(woken))
            // back to sleep
            val after = run.names(life.grandpa).dropWhile { it != "fishing_cat_busted" }
            assertEquals("fishing_sleep_idle", after.getOrNull(1), "$after")
            // the scene keeps him until he is busted and asleep again
            assertTrue(bustedAi != null && bustedAi != Unit, "AI while busted: $bustedAi")
            // the cat runs off at least 200 to the left, then comes back to its spot and sits
            assertTrue(farthest <= spot - 190f, "ran to $farthest from $spot")
            assertEquals(spot, sat, 10f)
            assertEquals(null, grandpa.ai)
            // Ends the test on the first village where the cat asked.
            return
        }
        error("the cat never asked grandpa")
    }
}
