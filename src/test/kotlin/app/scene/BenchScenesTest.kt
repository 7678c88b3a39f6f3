package app.scene

import app.character.Character
import app.character.VillageLifePart
import app.dog.DogBenchActivity
import app.dog.DogRoadWalkAction
import app.grandma.GrandmaBenchScript
import app.scene.grandpa.GrandpaBenchScene
import app.street.animal.CatDestinationScript
import app.street.animal.GrandmaBenchActivity
import app.testing.TestVillage
import app.testing.VillageTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The scenes on the bench: grandma with sleeping grandpa, the dog by a human, the cat in her lap. */
class BenchScenesTest : VillageTest() {
    /**
     * JUnit makes a new test instance per test, so each test gets its own village.
     */
    private val village = TestVillage()
    private val life = village.life

    /** Grandpa (variant 0) and grandma (bench [variant]) sit down on the bench at once. */
    private fun seated(variant: Int): Pair<GrandpaBenchScene, GrandmaBenchScript> {
        val his = GrandpaBenchScene(life.grandpa, 0).apply { flags = 1u }
        val hers = GrandmaBenchScript(life.grandma, variant).apply { flags = 1u }
        life.grandpa.runScriptWhenLoaded(his)
        life.grandma.runScriptWhenLoaded(hers)
        return his to hers
    }

    /**
     * Grandpa (variant 0) sits down on the bench; grandma (variant 0, as the program seats her)
     * sits down beside him 3 s later, and he dozes off after his sit. At her first idle she asks
     * him and, as he sleeps, starts one of her two sleep scenes, which she picks at random:
     * villages are made until she picks [T]. The run records grandpa, grandma and the dog.
     */
    private inline fun <reified T : ScriptPairScenario> sleepScene(): Triple<SceneRun, VillageLifePart, T> {
        // The pick is random, so up to 30 villages are tried before giving up.
        repeat(30) {
            val v = TestVillage()
            val life = v.life
            val his = GrandpaBenchScene(life.grandpa, 0).apply { flags = 1u }
            val hers = GrandmaBenchScript(life.grandma, 0).apply { flags = 1u }
            life.grandpa.runScriptWhenLoaded(his)
            val run = SceneRun(v, life.grandpa, life.grandma, life.dog)
            // Three seconds pass so grandma sits down after grandpa.
            run.run(3) { false }
            life.grandma.runScriptWhenLoaded(hers)
            // One sleep start and three sleep loops are queued on grandpa, so he sleeps when she
            // asks.
            his.enqueueCommand(his.AnimationAction("bench/bench_sleep_start"))
            repeat(3) { his.enqueueCommand(his.SleepAction()) }
            // Her current command becomes the scene she started, and the cast keeps only the one
            // asked for.
            assertTrue(run.run(30) { hers.currentCommand != null })
            (hers.currentCommand as? T)?.let { return Triple(run, life, it) }
        }
        error("grandma never picked ${T::class.simpleName}")
    }

    /**
     * [scene] is over: it handed both scripts back and unlinked them (at her next idle she may
     * ask him again, and start another at once).
     */
    private fun assertOver(scene: ScriptPairScenario) {
        assertTrue(scene.isFinished())
        // Bound references compare by receiver and function. Neither script may still run a
        // thinking function of this scene.
        for (s in listOf(scene.scriptA, scene.scriptB)) assertTrue(s.ai != scene::thinkingA && s.ai != scene::thinkingB, "${s.scriptId} keeps the scene's AI")
    }

    /**
     * Grandma wakes sleeping grandpa: his queued sleep loops give way, the four reactions play in
     * step with her four wake-ups, and she waits for his sleep finish before both are released. A
     * dog lying down by grandpa meanwhile asks him in vain.
     */
    @Test
    fun benchSleepScene() {
        val (run, life, scene) = sleepScene<BenchSleepScene>()
        val dog = life.dog
        // The dog walks the road and then goes to grandpa's bench to lie down.
        dog.whenLoaded { dog.runScript(DogRoadWalkAction(dog).also { it.setNextAction(DogBenchActivity(Character.GRANDPA, it)) }) }
        var herAiAtHisFinish: Any? = null
        assertTrue(run.run(70) {
            // Her AI is caught in the first frame grandpa's last clip is his sleep finish. A null
            // there means she had already left the scene.
            if (run.names(life.grandpa).last() == "bench/bench_sleep_finish" && herAiAtHisFinish == null) herAiAtHisFinish = scene.scriptB.ai
            scene.isFinished()
        })

        // she may start another scene in the frame that ends this one
        val finish = run.clips(life.grandpa, "bench/bench_sleep_finish").first().first
        val wakeUps = run.clips(life.grandma, "bench/wake_up_grandpa").filter { it.first < finish }
        run.assertInStep(run.clips(life.grandpa, "bench/bench_sleep_reaction"), wakeUps)
        assertEquals(4, wakeUps.size)
        assertTrue(herAiAtHisFinish != null, "grandma left the scene before grandpa's sleep finish")
        assertTrue("lie/sit_to_default" in run.names(dog))
        assertFalse("lie/petting_grandpa" in run.names(dog))
        assertOver(scene)
    }

    /**
     * Grandma dozes beside sleeping grandpa: her sleep start, idles and finish, while he sleeps on
     * drawn just behind her; he is released when she is done, with his depth handed back.
     */
    @Test
    fun benchDozeScene() {
        val (run, life, scene) = sleepScene<BenchDozeScene>()
        var behind = false
        assertTrue(run.run(130) {
            // Grandpa counts as drawn behind only while the scene holds his AI and his pseudoZ is
            // her z plus 1.
            if (scene.scriptA.ai != null && life.grandpa.pseudoZ == life.grandma.worldZ + 1f) behind = true
            scene.isFinished()
        })

        val dozes = run.clips(life.grandma, "bench/sleep_")
        assertEquals("bench/sleep_start", dozes.first().second)
        assertEquals("bench/sleep_finish", dozes.last().second)
        // Her sleep clips, start and finish included, must number 8 or 9.
        assertTrue(dozes.size in 8..9, "$dozes")
        val meanwhile = run.clips(life.grandpa).filter { it.first in dozes.first().first..dozes.last().first }
        assertTrue(meanwhile.all { it.second == "bench/bench_sleep" }, "$meanwhile")
        assertTrue(behind)
        // A NaN pseudoZ means his depth was handed back.
        assertTrue(life.grandpa.pseudoZ.isNaN())
        assertOver(scene)
    }

    /**
     * The dog lies down by grandpa on the bench and asks; grandpa strokes it in step with its
     * petting clip, then the dog gets up and goes. Grandma sitting by does not take his answer
     * to the dog for one to her.
     */
    @Test
    fun pettingLieScene() {
        seated(1)
        val dog = life.dog
        dog.whenLoaded { dog.runScript(DogRoadWalkAction(dog).also { it.setNextAction(DogBenchActivity(Character.GRANDPA, it)) }) }
        val run = SceneRun(village, life.grandpa, dog, life.grandma)
        // until the dog's script ends (it may come back for another stroke later)
        assertTrue(run.run(240) { run.sceneScripts.size >= 2 && run.sceneScripts.elementAt(1).isFinished })

        val strokes = run.clips(life.grandpa, "bench/pet_dog")
        assertTrue(strokes.isNotEmpty())
        run.assertInStep(strokes, run.clips(dog, "lie/petting_grandpa"))
        assertTrue("sit/end" in run.names(dog))
        // No grandma script may join a scene, or she took his answer as hers.
        assertTrue(run.sceneScripts.none { it is GrandmaBenchScript })
        run.assertScenesReleased()
    }

    /**
     * The cat comes to grandma's bench; she calls it into her lap (the cat is drawn in her slot),
     * pets it twice and lets it go, each clip in step with the cat's.
     */
    @Test
    fun catPetScenario() {
        life.grandma.runScriptWhenLoaded(GrandmaBenchScript(life.grandma, 0).apply { flags = 1u })
        val cat = life.cat
        cat.whenLoaded { cat.runScript(CatDestinationScript(cat).also { it.destination = GrandmaBenchActivity(it) }) }
        val run = SceneRun(village, life.grandma, cat)
        var inLap = true
        // shown when its first clip after the scene starts (later it may run off the view)
        var letGo: Boolean? = null
        run.run(70) {
            // inLap stays true only if the cat is hidden in every frame of her "pet_cat" clip.
            if (run.names(cat).lastOrNull() == "scene/grandma_pet/pet_cat") inLap = inLap && !cat.isVisible
            // letGo is sampled once, in the first frame after "end" when a new clip starts.
            if (letGo == null && run.names(cat).dropLast(1).lastOrNull() == "scene/grandma_pet/end") letGo = cat.isVisible
            false
        }

        val hers = run.clips(life.grandma, "bench/cat_scene/")
        // Only the last path segment is compared, in this exact order.
        assertEquals(listOf("call_cat", "start", "pet_cat", "pet_cat", "end"), hers.map { it.second.substringAfterLast('/') })
        run.assertInStep(hers, run.clips(cat, "scene/grandma_pet/"))
        assertTrue(inLap)
        assertEquals(true, letGo)
        assertTrue(life.grandma.pseudoZ.isNaN())
        run.assertScenesReleased()
    }
}
