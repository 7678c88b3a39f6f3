package app.dog

import app.scene.grandpa.GrandpaBenchScene
import app.testing.TestVillage
import app.testing.VillageTest
import events.EventQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import app.character.WalkPlan
import poses.ChillBehavior
import poses.Pose

/**
 * Each test builds its own TestVillage, so no state carries over between tests.
 */
class DogTest : VillageTest() {
    /** Grandpa plays the guitar on the bench: the dog comes to sit by the bench and howls along. */
    @Test
    fun walkSitsAndHowlsToGrandpasMusic() {
        val village = TestVillage()
        val dog = village.life.dog
        val grandpa = village.life.grandpa
        village.load(dog, grandpa)
        grandpa.runScript(GrandpaBenchScene(grandpa, 1).apply { flags = 1u })
        // The dog's walk starts only once "music_play" is queued, so it finds grandpa already
        // playing.
        assertTrue(village.runUntil(30) { village.life.eventQueue.contains("music_play") })

        dog.startWalkScript()
        val clips = ArrayList<String>()
        assertTrue(village.record(dog, clips, 400) { clips.contains("sit/old/howls") }, "clips: $clips")
        // indexOf gives -1 for a clip never played, which falls outside the range. So this fails
        // unless "sit/start" was recorded before the first howl.
        assertTrue(clips.indexOf("sit/start") in 0 until clips.indexOf("sit/old/howls"), "clips: $clips")
    }

    /**
     * A chill stop on the road: the dog pees or shakes off, sits down for an idle, or sniffs or
     * barks, and the stop ends.
     */
    @Test
    fun chillStopPeesShakesOffOrSits() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        village.place(dog, 0f, 740f)
        // From x 0, z 740 the behavior made here is a PeeingDogScript. createBehavior returns a
        // nullable value, hence the !! below.
        val stop = dog.createBehavior()
        assertTrue(stop is PeeingDogScript)
        dog.runScript(stop!!)

        val clips = ArrayList<String>()
        assertTrue(village.record(dog, clips, 200) { stop.isFinished }, "clips: $clips")
        // Any clip outside this set fails the check. DogBehavior.sitIdle adds the clips allowed
        // while sitting.
        val allowed = setOf("walk/start", "idle/peeing", "idle/shakes_off", "sit/start", "sit/old/scratching_behind_the_ear",
            "sit/old/howls", "idle/sniffing", "idle/barks") + DogBehavior.sitIdle
        assertTrue(clips.isNotEmpty() && clips.all { it in allowed }, "clips: $clips")
        // the sit idle leaves the dog sitting
        assertEquals(if ("sit/start" in clips) Pose.SIT else Pose.STAND, dog.pose)
    }

    /**
     * On a long way the dog may stop to chill on the line towards the target: the stop lies on the
     * target's side, also when the dog faces away from it, so it never walks off the other way.
     */
    @Test
    fun chillStopLiesOnTheWayToTheTarget() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        village.place(dog, 0f, 740f)
        // Direction 1 faces away from the target at x 3000, so the stop must still be placed on
        // the target's side.
        dog.direction = 1
        dog.runScript(ChillBehavior(dog, WalkPlan(3000f, 740f)))
        var leftmost = 0f
        // Each frame lowers leftmost to the dog's x. The run ends once the dog is 40 units past
        // its start.
        assertTrue(village.runUntil(60) {
            leftmost = minOf(leftmost, dog.worldX)
            dog.worldX > 40f
        })
        // leftmost starts at the start x 0. It may go at most 5 units below that, so the dog never
        // walks the wrong way.
        assertEquals(0f, leftmost, 5f)
    }

    /**
     * "test_dog" is the entrance: the dog appears at the dog's spot (node 5) and walks to node 1,
     * where it stops. "dog" starts its walk, which brings it in from beyond the viewport edge.
     */
    @Test
    fun commandsStartTheEntranceAndTheWalk() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        assertTrue(village.life.runCommand("test_dog"))
        village.frame()
        assertTrue(dog.script is DogIdleAction)
        // The entrance places the dog at node 5, x -700, in the first frame.
        assertEquals(-700f, dog.worldX, 1f)
        val clips = ArrayList<String>()
        assertTrue(village.record(dog, clips, 60) { dog.trackNames[0] == "walk/idle" && clips.contains("walk/stop") }, "clips: $clips")
        // The dog stops at node 1, x 700, once track 0 is back on "walk/idle".
        assertEquals(700f, dog.worldX, 1f)

        assertTrue(village.life.runCommand("dog"))
        village.frame()
        assertTrue(dog.script is DogRoadWalkAction)
        // it starts at the viewport edge
        val x = village.landscape.view.getProjector().projectX(dog.worldX, dog.worldZ)
        // A projected x within 1 unit of either screen edge, or beyond it, counts as the viewport
        // edge.
        assertTrue(x < 1f || x > village.landscape.view.getWidth() - 1f, "dog at screen x $x")
        assertTrue(village.runUntil(30) {
            village.landscape.view.getProjector().projectX(dog.worldX, dog.worldZ) in 0f..village.landscape.view.getWidth()
        })
    }

    /**
     * The shot controller's tracks: in "summer" the dog sits at the pond and howls; in "autumn" it
     * digs at node 1; in "winter" it runs in from the left to node 22.
     */
    @Test
    fun tracksHowlDigAndRunIn() {
        // Each season gets a fresh village, and the dog is returned for checks after its run.
        fun track(id: String, seconds: Int, done: (DogActor, List<String>) -> Boolean): DogActor {
            val village = TestVillage("--season", id)
            village.landscape.onTrack(id)
            val clips = ArrayList<String>()
            assertTrue(village.record(village.life.dog, clips, seconds) { done(village.life.dog, clips) }, "$id clips: $clips")
            return village.life.dog
        }
        val howling = track("summer", 30) { _, clips -> clips.contains("sit/old/howls") }
        assertTrue(howling.script is HowlingDogScript)
        val digging = track("autumn", 5) { _, clips -> clips.contains("idle/digs") }
        assertEquals(700f, digging.worldX, 1f)
        // Node 22 lies at about x 1795 or more, so reaching it ends the run.
        track("winter", 30) { dog, _ -> dog.worldX >= 1795f }
    }

    /**
     * Two sausages in grandpa's fetch game: the dog goes to the first and eats it, eats the second
     * where it stands, and is not left busy.
     */
    @Test
    fun sausageFetchEndsNotBusy() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        village.place(dog, 0f, 740f)
        val fetch = DogFetchBehavior(dog).apply { flags = 1u }
        dog.runScript(fetch)
        // The first stick must come back before any sausage is sent.
        assertTrue(village.runUntil(20) { fetch.stickReturned })
        val clips = ArrayList<String>()
        repeat(2) {
            // Each sausage event starts one fetch. The same clips list gathers both runs, and each
            // waits for stickReturned again.
            fetch.handleFetchEvent(EventQueue.Event("dog_fetch_sausage", null))
            assertTrue(village.record(dog, clips, 60) { fetch.stickReturned }, "clips: $clips")
        }
        assertTrue("scene/eat/sausage" in clips, "clips: $clips")
        assertFalse(fetch.isBusy)
    }

    /**
     * The overlays follow track 0: an idle clip gets a tail track, and a dog carrying the stick
     * holds it up on the head track while it starts walking.
     */
    @Test
    fun overlaysFollowTheMainTrack() {
        val village = TestVillage()
        val dog = village.life.dog
        village.load(dog)
        // The actor is reset before the ad hoc script runs.
        dog.resetActor()
        val script = object : DogBehavior(dog) {
            override fun onEnter() {
                enqueuePlayAnimation("idle/sniffing")
                // The callback sits between the two clips. The stick is only set once
                // "idle/sniffing" is done, so head_stick is expected with "walk/start".
                enqueueCallback { dogActor.stick = 1f }
                enqueuePlayAnimation("walk/start")
                enqueueStop()
            }
        }
        dog.runScript(script)
        assertTrue(village.runUntil(5) { dog.trackNames[0] == "idle/sniffing" })
        // Track 1 carries the tail overlay, and track 2 carries the head overlay.
        assertTrue(dog.trackNames[1].startsWith("idle/tracks/tail_"), "tail: ${dog.trackNames[1]}")
        assertTrue(village.runUntil(15) { dog.trackNames[0] == "walk/start" })
        assertEquals("idle/tracks/head_stick", dog.trackNames[2])
    }
}
