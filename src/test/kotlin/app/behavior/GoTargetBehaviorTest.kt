package app.behavior

import app.character.GoHouseBehavior
import app.character.WalkPlan
import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GoTargetBehaviorTest : VillageTest() {
    /**
     * Grandma walks along the road from node 23 to node 1 on the village's node graph: the walk
     * clip, then the stop clip where the route fits the stop to the target, and she ends at the node.
     */
    @Test
    fun humanWalksToANode() {
        val village = TestVillage()
        val grandma = village.life.grandma
        village.load(grandma)
        val nodes = village.life.routes()
        // She is reset before being placed, so the start position is the last thing set.
        grandma.resetActor()
        grandma.worldX = nodes.getNode(23).position.x
        grandma.worldZ = nodes.getNode(23).position.y
        grandma.direction = 2

        // The plan to node 1, the target of this walk.
        val script = GoTargetBehavior(grandma, WalkPlan(1))
        val clips = ArrayList<String>()
        grandma.runScript(script)
        // Records clip changes for up to 300 s and stops once the script finishes. done is false
        // on timeout.
        val done = village.record(grandma, clips, 300) { script.isFinished }

        assertTrue(done, "the walk ends; clips: $clips")
        assertTrue(script.isSuccess)
        assertEquals("walk/0", clips.first(), "clips: $clips")
        // The last clip may be any walk/end variant or walk/stop.
        assertTrue(clips.last().startsWith("walk/end") || clips.last() == "walk/stop", "clips: $clips")
        assertTrue(clips.all { it.startsWith("walk/") }, "clips: $clips")
        // Within 40 units of the node's x. Her z is not checked.
        assertEquals(nodes.getNode(1).position.x, grandma.worldX, 40f)
    }

    /**
     * The walk home from the road by the dog's spot (node 5) keeps away from the house: it comes to
     * the door (node 2) from the side opposite its facing there, on the yard's right corner (node
     * 3), without passing the door first or going round the house; she is in within 90 s.
     */
    @Test
    fun theWalkHomeComesToTheDoorWithoutCirclingTheHouse() {
        val village = TestVillage()
        val grandma = village.life.grandma
        village.load(grandma)
        val nodes = village.life.routes()
        grandma.resetActor()
        grandma.worldX = nodes.getNode(5).position.x
        grandma.worldZ = nodes.getNode(5).position.y

        val script = GoTargetBehavior(grandma, GoHouseBehavior().apply { paused = true })
        grandma.runScript(script)
        // The largest z she reaches, since going round the house would take her past the door's
        // depth.
        var deepest = 0f
        assertTrue(village.runUntil(90) {
            deepest = maxOf(deepest, grandma.worldZ)
            script.isFinished
        })
        // 5 units of slack past the door's depth.
        assertTrue(deepest < nodes.getNode(2).position.y + 5f, "went as deep as $deepest")
        // Not visible once she has gone in.
        assertFalse(grandma.isVisible)
    }
}
