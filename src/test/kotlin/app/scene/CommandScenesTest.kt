package app.scene

import app.character.Character
import app.dog.DogBenchActivity
import app.dog.DogRoadWalkAction
import app.scene.grandpa.GrandpaActor
import app.street.animal.CatDestinationScript
import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The pair scenes that the village's commands start, run as the host's action runs them. */
class CommandScenesTest : VillageTest() {

    /**
     * Grandpa and grandma clap in step: the start, one round, the confused clips and the
     * consolation; then grandma dances or grandpa plays a happy clip, both go home, and each
     * script has its AI back and no partner.
     */
    @Test
    fun pattyCake() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        val run = SceneRun(village, grandpa, grandma)
        assertTrue(village.life.runCommand("patty_cake"))
        // The condition is never met: all 90 s run.
        run.run(90) { false }

        val his = run.clips(grandpa, "patty_cake/")
        // The laughter is hers alone; dropped so that both lists pair clip for clip.
        val hers = run.clips(grandma, "patty_cake/").filter { it.second != "patty_cake/laughter" }
        // Numbered repeats are folded: "confused2" gives "confused".
        assertEquals(listOf("start", "default", "confused", "consolation"), his.map { it.second.substringAfter('/').trimEnd('2') })
        run.assertInStep(his, hers)
        assertEquals(his.map { it.second }, hers.map { it.second })
        // the laughter marks the variant where grandma dances; otherwise grandpa is the happy one
        if ("patty_cake/laughter" in run.names(grandma)) assertTrue("dance/happy/start" in run.names(grandma))
        else assertTrue(run.names(grandpa).any { it in GrandpaActor.happyAnims() })
        run.assertScenesReleased()
    }

    /**
     * Winter: ten exchanges of snowball clips in step; then grandpa runs and waves it off while
     * grandma runs off out of sight, and her script ends as she is gone.
     */
    @Test
    fun snowball() {
        val village = TestVillage("--season", "winter")
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        val run = SceneRun(village, grandpa, grandma)
        assertTrue(village.life.runCommand("snowball"))
        run.run(130) { false }

        val his = run.clips(grandpa, "play_snowballs/")
        run.assertInStep(his, run.clips(grandma, "play_snowballs/"))
        // Ten exchanges give ten of his snowball clips.
        assertEquals(10, his.size)
        assertTrue("reaction/nevermind" in run.names(grandpa))
        assertFalse(grandma.isVisible)
        // The script that last got a scene's AI must have ended.
        assertTrue(run.sceneScripts.last().isFinished)
        run.assertScenesReleased()
    }

    /**
     * Command "1": three rounds where grandpa throws as the dog runs for the stick; the stick prop
     * is gone while the dog carries it and back once it drops it. Then the dog walks on, and
     * grandpa goes home.
     */
    @Test
    fun dogStick() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val dog = village.life.dog
        val run = SceneRun(village, grandpa, dog)
        // Each holds the count seen on the last frame its condition held, so 3 means the third
        // round was seen.
        var carried = 0
        var dropped = 0
        assertTrue(village.life.runCommand("1"))
        // The result is ignored: all 240 s run.
        run.run(240) {
            // The stick actor may not exist yet; nothing is checked until it does.
            val stick = village.life.stickActor ?: return@run false
            // The "run_back" prefix also matches "run_back_with_stick", so this counts the carries
            // so far.
            if (run.names(dog).lastOrNull() == "scene/stick_play/run_back_with_stick" && !stick.isVisible) carried = run.clips(dog, "scene/stick_play/run_back").size
            if (run.names(dog).lastOrNull() == "scene/stick_play/default_to_waiting" && stick.isVisible) dropped = run.clips(dog, "scene/stick_play/default_to_waiting").size
            false
        }

        val throws = run.clips(grandpa, "dog/throw_stick")
        assertEquals(3, throws.size)
        run.assertInStep(throws, run.clips(dog, "scene/stick_play/run_for_stick"))
        assertEquals(3, carried)
        // it lies visible before the first throw, after each drop, and after the game
        assertEquals(3, dropped)
        assertTrue(checkNotNull(village.life.stickActor).isVisible)
        assertTrue(run.sceneScripts.last().isFinished)
        run.assertScenesReleased()
    }

    /**
     * "mona": grandma sits for the portrait while grandpa paints it (a random number of accents);
     * she reacts 3 s after he starts the finish, and both have their AI back. A dog lying down by
     * the bench meanwhile asks her in vain: the portrait keeps her. One that asks her after it,
     * while grandpa walks home, is petted, and grandpa does not take her answer for his.
     */
    @Test
    fun monaLisa() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val grandma = village.life.grandma
        val dog = village.life.dog
        val run = SceneRun(village, grandpa, grandma, dog)
        // Used twice: while the portrait runs, and after it, as grandpa walks home.
        val toGrandma = { dog.runScript(DogRoadWalkAction(dog).also { it.setNextAction(DogBenchActivity(Character.GRANDMA, it)) }) }
        assertTrue(village.life.runCommand("mona"))
        // 40 s so that grandpa's painting script runs before the dog is sent.
        run.run(40) { false }
        // Taken before the dog asks, so that the checks below watch this script.
        val artist = checkNotNull(run.running(grandpa))
        dog.whenLoaded { toGrandma() }
        assertTrue(run.run(150) { "artist/monalisa/finish" in run.names(grandpa) })
        toGrandma()
        val scenes = HashSet<Any>()
        // until grandpa is home and the dog's script (the last scene script) ends
        assertTrue(run.run(90) {
            // Each different command the painting script runs from the finish until it ends.
            artist.currentCommand?.let { scenes.add(it) }
            artist.isFinished && "lie/petting_grandma" in run.names(dog) && run.sceneScripts.last().isFinished
        })

        assertEquals(6, run.clips(grandpa, "artist/monalisa/paint_").size)
        assertEquals(listOf("monalisa/start", "monalisa/idle", "monalisa/reaction"), run.names(grandma, "monalisa/").distinct())
        val finish = run.clips(grandpa, "artist/monalisa/finish").single().first
        // 180 frames is 3 s at 60 frames a second; 2 frames of slack.
        assertEquals(finish + 180.0, run.clips(grandma, "monalisa/reaction").first().first.toDouble(), 2.0)
        // The dog gave up asking while the portrait still kept her.
        assertTrue(run.clips(dog, "lie/sit_to_default").first().first < finish)
        assertTrue(run.clips(dog, "lie/petting_grandma").all { it.first > finish })
        // A second command would mean he acted on her answer to the dog.
        assertEquals(1, scenes.size, "grandpa took her answer to the dog for his")
        run.assertScenesReleased()
    }

    /** Grandma's cat play given and under way: the cat plays its first round. */
    private fun catPlayUnderWay(): Pair<TestVillage, SceneRun> {
        val village = TestVillage()
        val cat = village.life.cat
        val run = SceneRun(village, village.life.grandma, cat)
        assertTrue(village.life.runCommand("grandma_cat_play"))
        // More than one play clip means the cat's first round has begun.
        assertTrue(run.run(40) { run.names(cat, "scene/play/").size > 1 })
        return village to run
    }

    /**
     * The cat's action in the middle of grandma's cat play: the cat walks off, and grandma, left
     * alone in the game, goes home.
     */
    @Test
    fun catLeavesGrandmasPlay() {
        val (village, run) = catPlayUnderWay()
        val grandma = village.life.grandma
        val cat = village.life.cat
        assertTrue(village.life.runCommand("cat"))
        // its destination may take it out of the view before she is home
        var walked = false
        assertTrue(run.run(60) {
            // Read as walked || (destination script && walk clip): one walking frame is enough.
            walked = walked || cat.script is CatDestinationScript && cat.trackNames[0].startsWith("walk/")
            !grandma.isVisible
        })
        assertTrue(walked)
        assertFalse(cat.isActivity("play_cat_grandma"))
    }

    /** Another action of grandma's in the middle of her cat play: she leaves the game, and the cat's play ends. */
    @Test
    fun grandmaLeavesTheCatsPlay() {
        val (village, run) = catPlayUnderWay()
        val grandma = village.life.grandma
        val cat = village.life.cat
        // Taken before "milk" so that the same play script is checked after it.
        val play = checkNotNull(cat.currentScript)
        assertTrue(village.life.runCommand("milk"))
        assertTrue(run.run(10) { play.isFinished })
        assertFalse(grandma.isActivity("play_cat_grandma") || cat.isActivity("play_cat_grandma"))
    }

    /** The stick game given during grandpa's dog game: the game ends, and the stick game plays a round. */
    @Test
    fun dogStickAfterDogGame() {
        val village = TestVillage()
        val grandpa = village.life.grandpa
        val dog = village.life.dog
        val run = SceneRun(village, grandpa, dog)
        assertTrue(village.life.runCommand("dog_play"))
        // 25 s into grandpa's dog game before the stick game is given.
        run.run(25) { false }
        assertTrue(village.life.runCommand("1"))
        assertTrue(run.run(120) { "scene/stick_play/drop_stick" in run.names(dog) })
        // Only the first round is paired; the game may not finish within 120 s.
        run.assertInStep(run.clips(grandpa, "dog/throw_stick").take(1), run.clips(dog, "scene/stick_play/run_for_stick").take(1))
    }
}
