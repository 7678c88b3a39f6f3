package app.grandma

import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.behavior.HeadTrackingActor
import app.scene.grandpa.ArtistScene
import app.street.animal.CatDestinationScript
import app.testing.TestVillage
import app.testing.VillageTest
import cow.behavior.CowWanderScript
import events.EventQueue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent
import scripting.Script
import timer.Ticker
import kotlin.math.abs

class GrandmaTest : VillageTest() {
    private fun loaded(vararg options: String): TestVillage {
        val village = TestVillage(*options)
        village.load(village.life.grandma)
        return village
    }

    /** A bowl stands out and the cat drinks from it: her life neither serves one nor takes it in. */
    private fun TestVillage.bowlInUse() {
        // The shown bowl counts as in use, so her life's pick neither serves it nor takes it in.
        life.milkState.show()
        life.milkState.isInUse = true
    }

    /**
     * Her life's pick milks the cow (resting, none milked for 12 hours). In debug every first delay
     * is 1 s: the cow's own, due with hers, does not replace the wander that brings it to her. The
     * cow walks to the milking spot behind the house, she milks it there, then goes home; the
     * milking time is kept.
     */
    @Test
    fun lifeMilksTheCowAtTheMilkingSpot() {
        // live = true lets her life pick on its own. With "--debug", every first delay is 1 s.
        val village = TestVillage("--debug", live = true)
        val grandma = village.life.grandma
        val cow = village.life.cow
        village.bowlInUse()
        assertTrue(village.runUntil(5) { grandma.script != null })
        val script = grandma.script
        assertTrue(script is GrandmaMilkCow, "script: $script")

        val clips = ArrayList<String>()
        var cowGap = Float.NaN
        var cowZ = Float.NaN
        assertTrue(village.record(grandma, clips, 400) {
            // Cow and grandma are sampled only while her track 0 plays a milk/milk clip. If that
            // never happens, both values stay NaN and the asserts below fail.
            if (grandma.trackNames[0].startsWith("milk/milk")) {
                cowGap = cow.worldX - grandma.worldX
                cowZ = cow.worldZ
            }
            script!!.isFinished
        }, "clips: $clips")
        assertTrue(clips.any { it.startsWith("milk/start") } && clips.any { it.startsWith("milk/end") }, "clips: $clips")
        // The cow stands 80 units on her +x side, within 5.
        assertEquals(80f, cowGap, 5f)
        // Route nodes are 2D, and their y is the world z. The cow's z must match node 25, the
        // milking spot.
        assertEquals(village.life.routes().getNode(25).position.y, cowZ, 1f)
        assertEquals("home_in/default", clips.last())
        assertFalse(grandma.isVisible)
        // A positive value shows the milking time was written to the landscape info.
        assertTrue(village.landscape.landscapeInfo.getTimestamp("cow_milking_timestamp") > 0L)
    }

    /** In rain no activity of hers is allowed: her life's pick runs nothing. */
    @Test
    fun rainKeepsHerHome() {
        val village = loaded("--weather", "rain")
        village.bowlInUse()
        // With rain, updateBehavior plus one frame must leave her with no script.
        village.life.grandma.updateBehavior()
        village.frame()
        assertNull(village.life.grandma.script)
    }

    /**
     * On her wanders she walks from the yard's left corner (node 9) up the path past the house's
     * left side to the pasture gate (node 15), which the house front does not hold her back from.
     */
    @Test
    fun wanderPassesTheHouseToThePastureGate() {
        val village = loaded()
        val grandma = village.life.grandma
        val script = object : GrandmaBehavior("grandma_wander", grandma) {
            override fun beginScript() {
                // Movement is stopped before she is placed at node 9, so she routes from the yard
                // corner.
                stopMovement()
                placeAtNode(9)
                enqueueCommand(RouteToNodeAction(15))
                enqueueCommand(FinishBehavior())
            }
        }
        grandma.runScriptWhenLoaded(script)
        assertTrue(village.runUntil(200) { script.isFinished }, "grandma at ${grandma.worldX}, ${grandma.worldZ}")
        // Only z is checked: she ends at node 15's z, within 5.
        assertEquals(village.life.routes().getNode(15).position.y, grandma.worldZ, 5f)
    }

    /**
     * On the bench she tells the village she sits there and asks for company when she idles; she
     * looks at grandpa when he comes near; rain sends her home and the bench is free again.
     */
    @Test
    fun benchAsksForCompanyAndRainSendsHerHome() {
        val village = loaded()
        val grandma = village.life.grandma
        val grandpa = village.life.grandpa
        val queue = village.life.eventQueue
        val requests = ArrayList<EventQueue.Event>()
        // Every interaction request is collected, so the first one ends the idle wait.
        queue.subscribe("interaction_request", object : EventQueue.EventListener {
            override fun onEvent(event: EventQueue.Event) {
                requests.add(event)
            }
        })
        val script = GrandmaBenchScript(grandma, 0)
        script.flags = 1u
        grandma.runScriptWhenLoaded(script)
        village.frame()
        // One frame is enough for the bench script to queue "grandma_bench".
        assertTrue(queue.contains("grandma_bench"))

        val clips = ArrayList<String>()
        assertTrue(village.record(grandma, clips, 30) { requests.isNotEmpty() }, "clips: $clips")
        // Only these two clips may play before her first request.
        assertEquals(listOf("bench/start", "bench/idle"), clips)

        village.load(grandpa)
        grandpa.resetActor()
        // Grandpa stands 60 units to her side at the same z, near enough to draw her head
        // tracking.
        grandpa.worldX = grandma.worldX + 60f
        grandpa.worldZ = grandma.worldZ
        village.frame()
        assertEquals(HeadTrackingActor.HeadVariation.TARGET, grandma.headVariation)
        assertSame(grandpa, grandma.targetActor)

        // The rain event alone ends the bench script, and "grandma_bench" must be gone after.
        queue.post(EventQueue.Event("rain", null, 0))
        assertTrue(village.record(grandma, clips, 200) { script.isFinished }, "clips: $clips")
        assertTrue(clips.contains("bench/end") && clips.last() == "home_in/default", "clips: $clips")
        assertFalse(queue.contains("grandma_bench"))
        assertFalse(grandma.isVisible)
    }

    /**
     * She serves the milk bowl by the door (her clip with the door's) and the village learns that a
     * bowl stands out; her life leaves it out for 15 minutes, then takes it in again.
     */
    @Test
    fun servedBowlIsTakenInAfterAQuarterOfAnHour() {
        val village = loaded()
        val grandma = village.life.grandma
        val queue = village.life.eventQueue
        val serve = GrandmaMilkBowlServeScript("take_out", grandma)
        grandma.runScriptWhenLoaded(serve)
        val clips = ArrayList<String>()
        assertTrue(village.record(grandma, clips, 30) { serve.isFinished }, "clips: $clips")
        assertEquals(listOf("bowl_milk/take_out"), clips)
        assertTrue(village.life.sceneBridge.hasMilkBowl)
        assertTrue(queue.contains("milk_bowl"))

        // her life marks the serve time when it serves the bowl
        village.landscape.landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
        val servedAt = Ticker.now
        grandma.updateBehavior()
        // The limit of 1200 s leaves room beyond the 900 s wait.
        assertTrue(village.runUntil(1200) { !village.life.sceneBridge.hasMilkBowl })
        // 900_000 ms is 15 minutes, and the bowl must not come in sooner.
        assertTrue(Ticker.now - servedAt > 900_000L, "taken in after ${(Ticker.now - servedAt) / 1000} s")
        assertFalse(queue.contains("milk_bowl"))
    }

    /** A tap on her changes her skin: regional, swim, winter, then regional again. */
    @Test
    fun tapCyclesHerSkins() {
        val village = loaded()
        val grandma = village.life.grandma
        grandma.resetActor()
        val skins = ArrayList<String?>()
        repeat(3) {
            grandma.onTap.dispatch(RsMotionEvent(grandma.worldX, grandma.worldY))
            skins.add(grandma.spineObject.skeleton.skin)
        }
        // Three taps go around the cycle. The third returns to the regional skin, "american" for
        // this village.
        assertEquals(listOf("swim", "winter", "american"), skins)
    }

    /** Her skin follows the region (american in the west, russian elsewhere) and winter. */
    @Test
    fun skinFollowsRegionAndSeason() {
        // Each call loads a fresh village with its own options and resets her so the skin is
        // applied.
        fun skinIn(vararg options: String): String? {
            val grandma = loaded(*options).life.grandma
            grandma.resetActor()
            return grandma.spineObject.skeleton.skin
        }
        assertEquals("american", skinIn("--region", "west"))
        assertEquals("russian", skinIn("--region", "cis"))
        assertEquals("winter", skinIn("--region", "west", "--season", "winter"))
    }

    /**
     * The cat sitting at the tree calls her: she comes out of the door and walks to the play spot
     * in the yard line (passing the door path's node without the spot's offset), and they play.
     */
    @Test
    fun catAtTheTreeCallsHerToPlay() {
        val village = loaded()
        val grandma = village.life.grandma
        val cat = village.life.cat
        village.load(cat)
        cat.resetActor()
        // The cat is placed at x 300, z 1090, and given one frame at its destination. The play
        // request is accepted only then.
        cat.worldX = 300f
        cat.worldZ = 1090f
        cat.runScript(CatDestinationScript(cat))
        village.frame()
        assertTrue(cat.handleRequest("play_cat_grandma"))
        grandma.runScriptWhenLoaded(GrandmaPlayCat(grandma))

        val clips = ArrayList<String>()
        assertTrue(village.record(grandma, clips, 120) { grandma.trackNames[0] == "play_cat/start" }, "clips: $clips")
        // She stands at x 0, z 1091 when "play_cat/start" begins on track 0.
        assertEquals(0f, grandma.worldX, 1f)
        assertEquals(1091f, grandma.worldZ, 1f)
    }

    /** "test_grandma": she comes out of the door and goes back in (the testbed then stays idle). */
    @Test
    fun testCommandTakesHerOutAndIn() {
        val village = loaded()
        val grandma = village.life.grandma
        assertTrue(village.life.runCommand("test_grandma"))
        village.frame()
        assertTrue(grandma.script is GrandmaTestbed)
        val clips = ArrayList<String>()
        // settled marks the testbed gone idle after she has gone back in.
        assertTrue(village.record(grandma, clips, 120) { grandma.settled }, "clips: $clips")
        assertEquals("home_out/default", clips.first())
        assertEquals("home_in/default", clips.last())
        assertFalse(grandma.isVisible)
    }
}
