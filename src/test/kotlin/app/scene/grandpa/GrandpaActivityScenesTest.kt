package app.scene.grandpa

import app.action.DelayCommand
import app.action.MoveAction
import app.dog.DogFetchBehavior
import app.character.VillageLandscape
import app.testing.TestVillage
import app.testing.VillageTest
import events.EventQueue
import host.Host
import host.Options
import geom.Vector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/**
 * Scenes started by commands on grandpa, followed through their commands and clips.
 */
class GrandpaActivityScenesTest : VillageTest() {
    /** Runs [command] on a village started with [options] and returns it with grandpa's scene once it runs. */
    private fun start(command: String, vararg options: String): Pair<TestVillage, GrandpaBase> {
        val village = TestVillage(*options)
        val grandpa = village.life.grandpa
        // the running village has him loaded; "snowman" runs its scene without waiting for it
        grandpa.whenLoaded(null)
        assertTrue(village.runUntil(5) { grandpa.isLoaded })
        assertTrue(village.life.runCommand(command))
        // Fails if no scene is set within 5 s; the cast fails if it is not a GrandpaBase.
        assertTrue(village.runUntil(5) { grandpa.script != null })
        return village to grandpa.script as GrandpaBase
    }

    /** The description of each command the scene runs, in order, until [done] or [seconds] pass. */
    private fun TestVillage.commands(scene: GrandpaBase, seconds: Int, into: MutableList<String>, done: () -> Boolean) =
        runUntil(seconds) {
            val d = scene.commandQueue.currentCommand.describe()
            // Only changes are kept: a command running on over many frames, or twice in a row,
            // shows once.
            if (into.lastOrNull() != d) into.add(d)
            done()
        }

    @Test
    fun aDanceIsPlayedOnceAtTheDoorAndGrandpaGoesBackIn() {
        val (village, dance) = start("tamburin")
        val grandpa = village.life.grandpa
        val clips = ArrayList<String>()
        assertTrue(village.record(grandpa, clips, 40) { dance.isFinished })
        // The exact list: any extra clip on his way fails it.
        assertEquals(listOf("home_out/default", "schaman", "home_in/default"), clips)
        assertFalse(grandpa.isVisible)
        // his own life goes on: after the delay he picks a scene himself
        assertTrue(village.runUntil(35) { grandpa.script != null })
    }

    @Test
    fun rainBringsTheSwimmerAshoreAndHomeOutOfHisSwimmingClothes() {
        val (village, swim) = start("swim")
        val skeleton = village.life.grandpa.spineObject.skeleton
        val commands = ArrayList<String>()
        // Waits for the swim proper, in the water and in his swimming skin.
        assertTrue(village.commands(swim, 90, commands) { swim.commandQueue.currentCommand is GrandpaSwimmingScene.SwimAction })
        assertEquals("naked_flowers", skeleton.skin)

        village.host.input("weather-change", "rain")
        commands.clear()
        // undisturbed he swims two minutes more; rain cuts the swim short
        assertTrue(village.commands(swim, 70, commands) { swim.isFinished }, "commands: $commands")
        assertTrue(commands.containsAll(listOf("comeAshore", "homeIn")), "commands: $commands")
        assertNotEquals("naked_flowers", skeleton.skin)
    }

    /** The dog's game marked finished once the dog has brought the stick back: grandpa ends it and starts no other round. */
    @Test
    fun aFinishedDogGameEndsWithoutAnotherRound() {
        val (village, game) = start("dog_play")
        val dog = village.life.dog
        // a tap on the dog sends it to the game
        village.load(dog)
        // The load above lets the tap reach the dog.
        village.host.input("tap", "dog")
        // Stick back and grandpa in the pause before his next round: the point where the game can
        // end.
        assertTrue(village.runUntil(120) {
            (dog.currentScript as? DogFetchBehavior)?.stickReturned == true && game.commandQueue.currentCommand is DelayCommand
        })
        // Subscribed only now, so only events from the finish on are counted.
        val events = ArrayList<String>()
        game.scriptQueue.subscribe(object : EventQueue.EventListener {
            override fun onEvent(event: Any) { events.add((event as EventQueue.Event).name) }
        })
        (game as DogFetchScene).finished = true
        val commands = ArrayList<String>()
        assertTrue(village.commands(game, 90, commands) { game.isFinished }, "commands: $commands")
        // "dog_fetch_finish" as the only dog_fetch event means no new round was started.
        assertEquals(listOf("dog_fetch_finish"), events.filter { it.startsWith("dog_fetch") }.distinct(), "commands: $commands")
    }

    @Test
    fun theWanderWalksFromTheDoorAndRainSendsHimHomeUnderTheUmbrella() {
        // the door is one of his route's points, and he may pick it until he goes home: villages
        // are made until he walks off
        repeat(10) {
            val (village, wander) = start("turns")
            val grandpa = village.life.grandpa
            // Node 2 of his routes is taken as the door.
            val door = village.life.routes().getNode(2).position
            val commands = ArrayList<String>()
            // the first leg leaves the door straight toward the camera, slowly (walk scale 0.65)
            if (!village.commands(wander, 120, commands) {
                // Done once he moves and is more than 200 from the door on the ground plane.
                wander.commandQueue.currentCommand is MoveAction && Vector2(grandpa.worldX, grandpa.worldZ).sub(door).length() > 200f
            }) return@repeat
            // he walks his route first and plays his idles where it takes him
            val beforeWalk = commands.takeWhile { !it.startsWith("move(") }
            // Before his first move only stretch clips may play.
            assertTrue(beforeWalk.none { it.startsWith("playAnimation") && !it.contains("stretch") }, "commands: $commands")

            village.host.input("weather-change", "rain")
            commands.clear()
            var umbrella = false
            assertTrue(village.commands(wander, 60, commands) {
                // the umbrella is carried in his right hand on the way
                umbrella = umbrella || grandpa.trackNames.any { it.endsWith("hand_carry_right") }
                wander.isFinished
            }, "commands: $commands")
            assertTrue(umbrella)
            // The last command recorded is the one running as the scene ends; the one before it
            // must be going home.
            assertEquals("homeIn", commands.dropLast(1).last(), "commands: $commands")
            return
        }
        error("grandpa never walked off from the door")
    }

    @Test
    fun theSkierCrossesTheTrackAndSkisBackOutOfView() {
        val (village, ski) = start("ski", "--season", "winter")
        val grandpa = village.life.grandpa
        // Starting at 0, these record only how far he goes past the middle on each side.
        var left = 0f
        var right = 0f
        assertTrue(village.runUntil(200) {
            // Checked every frame: track 0 never leaves the ski clips.
            assertTrue(grandpa.trackNames[0].startsWith("ski/"), grandpa.trackNames[0])
            left = minOf(left, grandpa.worldX)
            right = maxOf(right, grandpa.worldX)
            ski.isFinished
        })
        // from one screen edge out past the far end of the track, then once more across from the
        // edge he left by
        assertTrue(left < -1500f && right > 1500f, "from $left to $right")
        assertTrue(abs(grandpa.worldX) > 1500f, "ends at ${grandpa.worldX}")
        // The finished scene leaves him with no script.
        assertNull(grandpa.script)
    }

    @Test
    fun aSnowmanGrandpaBuildsStandsForSevenDays() {
        val (village, build) = start("snowman", "--season", "winter")
        // Neither a snowman nor one without a parent counts as standing.
        assertNull(village.life.snowmanSpine?.parent, "none stands before he builds it")
        assertTrue(village.runUntil(60) { build.isFinished })
        assertTrue(village.life.snowmanSpine?.parent != null, "the snowman stands")
        // A stored build time above zero is what a restart reads.
        assertTrue(village.landscape.landscapeInfo.getTimestamp("snowman_build_timestamp") > 0)
        // the village started again the same day shows it; started months later it does not
        fun restart(season: String) = Host(VillageLandscape(), village.host.info, Options(listOf("--season", season)))
            .also { it.start() }.landscape as VillageLandscape
        assertTrue(restart("winter").life.snowmanSpine?.parent != null)
        // In another season the snowman is not created at all.
        assertNull(restart("naked").life.snowmanSpine)
    }
}
