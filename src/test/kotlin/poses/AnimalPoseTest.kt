package poses

import app.testing.TestVillage
import app.testing.VillageTest
import cow.behavior.CowWanderScript
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.spine.SpineAnimationState
import spots.PoseType

class AnimalPoseTest : VillageTest() {
    /**
     * The dog, standing on the road, lies down: its pose command plays the lie-down clip and the
     * pose changes only once the clip has played.
     */
    @Test
    fun animalGoesFromStandToLie() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        // Reset and placed on the road, so the pose starts as STAND.
        dog.resetActor()
        dog.spot = PoseType.SpotType.ROAD
        assertEquals(Pose.STAND, dog.pose)

        val script = object : AnimalBehavior("lieDown", dog) {
            override fun onEnter() {
                assumePose(Pose.LIE)
                // The stop is queued after the pose command, so the script ends only once the pose
                // clip has played.
                enqueueStop()
            }
        }
        val clips = ArrayList<String>()
        var poseDuringClip: Pose? = null
        dog.runScript(script)
        val done = village.runUntil(60) {
            val name = dog.trackNames[0]
            if (name.isNotEmpty() && clips.lastOrNull() != name) {
                clips.add(name)
                // Read on the first frame of each clip, so it is the pose while that clip plays.
                poseDuringClip = dog.pose
            }
            script.isFinished
        }

        assertTrue(done, "clips: $clips")
        assertEquals(listOf("lie/start"), clips)
        assertEquals(Pose.STAND, poseDuringClip)
        assertEquals(Pose.LIE, dog.pose)
    }

    /**
     * Leaving the backyard to the right, where the view reaches past its range, the dog runs to the
     * range's edge and on past it to the point off the view, and vanishes there.
     */
    @Test
    fun anAnimalLeavingPastItsRangeRunsOffTheViewAndVanishesThere() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        // At x 0 in the backyard, depth 1650, facing right (direction 2).
        village.place(dog, 0f, 1650f, PoseType.SpotType.BACKYARD)
        dog.direction = 2
        val exit = object : AnimalBehavior("leave", dog) {}.ExitBehavior()
        dog.runScript(exit)
        val clips = HashSet<String>()
        assertTrue(village.runUntil(120) {
            // Only frames past the range's right end while visible are recorded, so the run there
            // must use run/0 alone.
            if (dog.isVisible && dog.worldX > dog.spotLayout.xRange.max) clips.add(dog.trackNames[0])
            exit.isFinished
        })
        assertEquals(setOf("run/0"), clips)
        assertFalse(dog.isVisible)
        assertEquals(dog.getXOffViewport(2), dog.worldX, 5f)
    }

    /**
     * The cow's end-of-walk step at walk scale 1: half its walk speed over the clip's length, times
     * the half of it that its eased stop covers, over the cow's 1.4; no length is added.
     */
    @Test
    fun theCowsEndStepIsHalfItsSpeedOverTheClip() {
        val village = TestVillage()
        val cow = village.life.cow
        village.load(cow)
        cow.runScript(CowWanderScript(cow, 0))
        // Walk scale 1 keeps any scale factor out of the expected value.
        cow.walkScale = 1f
        // Half the walk speed × the clip's length × the half its eased stop covers, divided by the
        // cow's 1.4.
        val expected = cow.walkRange * 0.5f * SpineAnimationState.DEFAULT_DURATION * 0.5f / 1.4f
        assertEquals(expected, cow.animationDistance("walk/end"), 0.01f)
    }
}
