package poses

import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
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
        dog.resetActor()
        dog.spot = PoseType.SpotType.ROAD
        assertEquals(Pose.STAND, dog.pose)

        val script = object : AnimalBehavior("lieDown", dog) {
            override fun onEnter() {
                assumePose(Pose.LIE)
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
                poseDuringClip = dog.pose
            }
            script.isFinished
        }

        assertTrue(done, "clips: $clips")
        assertEquals(listOf("lie/start"), clips)
        assertEquals(Pose.STAND, poseDuringClip)
        assertEquals(Pose.LIE, dog.pose)
    }
}
