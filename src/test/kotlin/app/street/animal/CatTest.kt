package app.street.animal

import app.action.RunScriptAction
import app.cat.lie.CatLieBackScratch
import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaMilkBowlServeScript
import app.scene.grandpa.GrandpaFishingScript
import app.testing.TestVillage
import app.testing.VillageTest
import events.EventQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import poses.GoTargetAction
import poses.Pose
import spots.PoseType
import time.Clock

/**
 * The cat's walks to its plans, its poses, and its tracks.
 */
class CatTest : VillageTest() {
    /** The cat stands on [spot] at ([x], [z]) and starts its destination walk there. */
    private fun TestVillage.walkFrom(spot: PoseType.SpotType, x: Float, z: Float): CatDestinationScript {
        val cat = life.cat
        place(cat, x, z, spot)
        val walk = CatDestinationScript(cat)
        cat.runScript(walk)
        return walk
    }

    /** Grandma has served the milk bowl: the cat on the bench line goes to it and drinks it down. */
    @Test
    fun planTakesTheCatToDrinkTheServedMilk() {
        val village = TestVillage()
        val grandma = village.life.grandma
        village.load(village.life.cat, grandma)
        grandma.runScript(GrandmaMilkBowlServeScript("take_out", grandma))
        // The bowl event is posted and the milk ready before the cat sets out.
        assertTrue(village.runUntil(20) { village.life.eventQueue.contains("milk_bowl") && village.life.milkState.isReady })

        village.walkFrom(PoseType.SpotType.BENCH, -350f, 1150f)
        val clips = ArrayList<String>()
        // Done once the level drops under 0.8, so drinking has begun.
        assertTrue(village.record(village.life.cat, clips, 120) { village.life.milkState.level < 0.8f }, "clips: $clips")
        assertTrue(clips.contains("scene/drink_milk/start"), "clips: $clips")
        assertTrue(village.life.milkState.isInUse)
        // The cat drinks at the bowl, about x 2.
        assertEquals(2f, village.life.cat.worldX, 1f)
    }

    /**
     * Grandpa fishes at the pond: the cat at the tree goes to sit by him, waiting for a fish, and
     * watches his catch when he lands one.
     */
    @Test
    fun planTakesTheCatFishingWithGrandpa() {
        val village = TestVillage()
        val cat = village.life.cat
        val grandpa = village.life.grandpa
        village.load(cat, grandpa)
        grandpa.runScript(GrandpaFishingScript(grandpa).apply { flags = 1u })
        assertTrue(village.runUntil(10) { village.life.eventQueue.contains("fishing") })

        // it had a fish a moment ago: for a minute it only sits by him
        cat.lastFishingTime = Clock.now()
        village.walkFrom(PoseType.SpotType.TREE, 300f, 1090f)
        val clips = ArrayList<String>()
        assertTrue(village.record(cat, clips, 55) { cat.trackNames[0] == "sit/default" }, "clips: $clips")
        // It sits by him at about x 760.
        assertEquals(760f, cat.worldX, 1f)
        // his catch: the cat watches it, then sits on
        village.life.eventQueue.post(EventQueue.Event("fishing_success", null, isSticky = true))
        // Checked with no frame run: the clip changes as the event is posted.
        assertEquals("scene/fisher/fishing_success", cat.trackNames[0])
        assertTrue(village.runUntil(30) { cat.trackNames[0] == "sit/default" })
    }

    /**
     * "cat" starts the destination walk where the cat stands; "test_cat" brings it in from beyond
     * the viewport edge.
     */
    @Test
    fun commandsWalkFromWhereItStandsOrEnter() {
        val village = TestVillage()
        val cat = village.life.cat
        village.load(cat)
        village.place(cat, 0f, 740f)
        assertTrue(village.life.runCommand("cat"))
        village.frame()
        assertTrue(cat.script is CatDestinationScript)
        // Within 5 of the x where it stood: the walk does not move it first.
        assertEquals(0f, cat.worldX, 5f)

        assertTrue(village.life.runCommand("test_cat"))
        village.frame()
        val view = village.landscape.view
        val x = view.getProjector().projectX(cat.worldX, cat.worldZ)
        // One pixel of slack at each edge: it starts off screen.
        assertTrue(x < 1f || x > view.getWidth() - 1f, "cat at screen x $x")
        // It must walk into the view within 30 s.
        assertTrue(village.runUntil(30) { view.getProjector().projectX(cat.worldX, cat.worldZ) in 0f..view.getWidth() })
    }

    /**
     * The shot controller's tracks: in "autumn" the cat catches a bird up the apple tree; in
     * "winter" it yawns in front of the house.
     */
    @Test
    fun tracksCatchABirdAndYawn() {
        val autumn = TestVillage("--season", "autumn")
        autumn.landscape.onTrack("autumn")
        assertTrue(autumn.runUntil(5) { autumn.life.cat.trackNames[0] == "scene/tree/up_catch_bird" })
        assertTrue(autumn.life.cat.script is TreeCatchBirdScript)
        assertEquals(460f, autumn.life.cat.worldX, 1f)
        assertTrue(autumn.life.cat.trackEntries[0]!!.trackTime >= 4f)

        val winter = TestVillage("--season", "winter")
        winter.landscape.onTrack("winter")
        val cat = winter.life.cat
        assertTrue(winter.runUntil(5) { cat.trackNames[0] == "idle/yawns_in_profile" })
        val yawn = cat.script
        assertTrue(yawn is YawnScript)
        assertEquals(230f, cat.worldX, 1f)
        assertEquals(1050f, cat.worldZ, 1f)
    }

    /** Lying on its back: from standing the cat sits, lies down and rolls over before it asks. */
    @Test
    fun poseChangePlaysTheTransitionChain() {
        val village = TestVillage()
        val cat = village.life.cat
        village.load(cat)
        // Standing first, so that the whole chain down to its back plays.
        cat.resetActor()
        assertEquals(Pose.STAND, cat.pose)
        cat.runScript(CatLieBackScratch(cat))
        val clips = ArrayList<String>()
        assertTrue(village.record(cat, clips, 60) { cat.trackNames[0] == "lie/back/asking_scratch" }, "clips: $clips")
        // The exact chain, with no step skipped or repeated.
        assertEquals(listOf("sit/start", "lie/rest/sit_to_rest", "lie/back/rest_to_back", "lie/back/asking_scratch"), clips)
        assertEquals(Pose.LIE_BACK, cat.pose)
    }

    /**
     * The bowl is taken in while the cat walks to it: at the bowl the plan no longer holds, the
     * cat only takes its way on (a turn, or up a level) and its walk goes on.
     */
    @Test
    fun planThatNoLongerHoldsEndsTheWalkToIt() {
        val village = TestVillage()
        val cat = village.life.cat
        village.load(cat)
        // The bowl is shown and its event posted without grandma, so it can be taken in at will.
        village.life.milkState.reset()
        village.life.milkState.show()
        village.life.eventQueue.post(EventQueue.Event("milk_bowl", null, isSticky = true))
        val walk = village.walkFrom(PoseType.SpotType.BENCH, -350f, 1150f)
        // Waits until the walk runs its way to the bowl.
        assertTrue(village.runUntil(5) { walk.commandQueue.currentCommand.let { it is RunScriptAction && it.runningScript() is GoTargetAction } })
        val toBowl = (walk.commandQueue.currentCommand as RunScriptAction).runningScript()
        village.life.milkState.hide()

        assertTrue(village.runUntil(60) { toBowl.isFinished })
        // The way to the bowl ends by finishing, not by being cancelled.
        assertFalse(toBowl.isCancelled)
        // The same destination walk keeps running after it.
        assertSame(walk, cat.script)
    }
}
