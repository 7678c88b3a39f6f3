/*
 * Runs the village dog through anonymous AnimalBehavior objects whose onEnter fills the command
 * queue, with village.record logging each clip that track 0 switches to. Every test builds a new
 * TestVillage, waits up to 5 s for the dog to load, resets it and places it at (-300, 740). The
 * tests check the order commands run in: enqueue against insert, a pending command flushed ahead
 * of the queue, the AI callback refilling an empty queue, onExit running instead when the AI is
 * off, and the idle range clamping the movement controller's horizontal velocity.
 */
package app.character

import app.action.FinishBehavior
import app.action.GoCommand
import app.action.PlayAnimationAction
import app.testing.TestVillage
import app.testing.VillageTest
import geom.Vector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import poses.AnimalBehavior
import kotlin.math.abs

class CommandQueueTest : VillageTest() {
    private val village = TestVillage()
    /**
     * The start x of -300 puts the first test's goal at x 200 exactly 500 px to the right on the
     * same z.
     */
    private val dog = village.life.dog.also { dog ->
        dog.whenLoaded(null)
        village.runUntil(5) { dog.isLoaded }
        dog.resetActor()
        dog.worldX = -300f
        dog.worldZ = 740f
    }
    private val clips = ArrayList<String>()

    /** Runs until [done], recording each clip that track 0 changes to. */
    private fun run(seconds: Int, done: () -> Boolean) = village.record(dog, clips, seconds, done)

    @Test
    fun queueRunsAnimationThenMoveThenFinishes() {
        val script = object : AnimalBehavior("test", dog) {
            override fun onEnter() {
                enqueueCommand(PlayAnimationAction("idle/sniffing"))
                enqueueCommand(GoCommand(Vector2(200f, 740f)))
                enqueueCommand(FinishBehavior())
            }
        }
        dog.runScript(script)
        // the clip holds the queue until its track completes (10.5 s)
        run(10) { false }
        assertEquals(listOf("idle/sniffing"), clips)
        assertTrue(run(120) { script.isFinished }, "clips: $clips")
        assertTrue(clips.size > 1 && clips.drop(1).all { it.startsWith("walk/") }, "clips: $clips")
        // without a stop clip the walk ends within a stride of the target
        assertTrue(abs(dog.worldX - 200f) < 60f, "dog at ${dog.worldX}")
    }

    /** A clip given an offset the dog does not reach holds the queue until its track completes. */
    @Test
    fun offsetClipNotReachedHoldsTheQueue() {
        val script = object : AnimalBehavior("test", dog) {
            override fun onEnter() {
                // The offset lies 300 px left of the dog's start at x -300.
                enqueueCommand(PlayAnimationAction("idle/sniffing").apply { offset = Vector2(-600f, 740f) })
                enqueueCommand(PlayAnimationAction("idle/barks"))
            }
        }
        dog.runScript(script)
        run(5) { false }
        assertEquals(listOf("idle/sniffing"), clips)
    }

    @Test
    fun insertGoesFirstPendingIsFlushedAheadAndAiRefillsAnEmptyQueue() {
        var refills = 0
        val script = object : AnimalBehavior("test", dog) {
            override fun onEnter() {
                enqueueCommand(PlayAnimationAction("idle/barks"))
                enqueueCommand(PlayAnimationAction("b"))
                // insertCommand puts "a" ahead of the two commands already enqueued, which is why
                // "a" is the first clip.
                insertCommand(PlayAnimationAction("a"))
                injectAI {
                    // The lambda runs each time the queue empties: calls 0 and 1 enqueue "refill"
                    // and call 2 enqueues FinishBehavior, giving 3 calls. The recorder logs only
                    // changes of clip, so the two refills show as one entry.
                    it.enqueueCommand(if (refills++ < 2) PlayAnimationAction("refill") else FinishBehavior())
                }
            }
        }
        dog.runScript(script)
        run(1) { false }
        assertEquals(listOf("a"), clips)
        // an interrupted clip ends at once; its completion puts the pending command ahead of the queue
        script.commandQueue.addPendingCommand(PlayAnimationAction("pending"))
        // Interrupting "a" ends it at once, and its completion moves "pending" ahead of
        // "idle/barks" and "b".
        script.commandQueue.currentCommand.interrupt()
        assertTrue(run(120) { script.isFinished })
        assertEquals(listOf("a", "pending", "idle/barks", "b", "refill"), clips)
        assertEquals(3, refills)
    }

    @Test
    fun withTheAiOffAnEmptyQueueExitsInsteadOfRefilling() {
        var exits = 0
        var refilled = false
        val script = object : AnimalBehavior("test", dog) {
            override fun onEnter() {
                // With the AI off, emptying the queue after "a" calls onExit instead of the
                // injected lambda, and onExit's FinishBehavior ends the script, so exits is 1 and
                // refilled stays false.
                aiEnabled = false
                injectAI { refilled = true }
                enqueueCommand(PlayAnimationAction("a"))
            }

            override fun onExit() {
                exits++
                enqueueCommand(FinishBehavior())
            }
        }
        dog.runScript(script)
        run(1) { false }
        script.commandQueue.currentCommand.interrupt()
        assertTrue(run(5) { script.isFinished })
        assertEquals(1, exits)
        assertFalse(refilled)
    }

    @Test
    fun theHorizontalSpeedIsKeptWithinTheIdleRange() {
        dog.idleRange = 30f
        val script = object : AnimalBehavior("test", dog) {}
        dog.runScript(script)
        // A 200 px push along x is clamped to the 30 px idle range set above.
        script.movementController.applyForce(Vector2(200f, 0f), 6f, 1 / 60f)
        assertEquals(30f, script.movementController.velocity.x, 0.01f)
    }
}
