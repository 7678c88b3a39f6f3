package app.testing

import app.character.VillageLandscape
import app.character.VillageLifePart
import app.ixritix.IxriTix
import common.Config
import host.Host
import host.Options
import host.Trace
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import poses.Animal
import spots.PoseType
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * The village as the host runs it (host.Host): its context from [options] (as on the command
 * line), init, load and attached parts, then frames of simulated time. Unless [live], the
 * village's own actors stay idle, so a test runs its own script on one of them.
 */
class TestVillage(vararg options: String, live: Boolean = false) {
    val host: Host

    init {
        Trace.enabled = false
        // This global flag is set on every construction, so each village overrides the one made
        // before it.
        Config.ignoreActors.value = !live
        NativeLandscapeInfos.load()
        val info = LandscapeInfoCollection.infos.values.first { it.name == "Village" }
        host = Host(VillageLandscape(), info, Options(options.toList()))
        host.start()
        // Registered so that VillageTest disposes it after the test.
        made.add(this)
    }

    /** Stops the village as the host does at the end of a run: parts detached, all disposed. */
    fun dispose() = host.stop()

    val landscape get() = host.landscape as VillageLandscape

    val life: VillageLifePart get() = landscape.life

    fun frame() = host.advance(1 / 60.0)

    /** Runs frames until [done] holds, at most [seconds] of simulated time; true when it held. */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        // At most seconds × 60 frames of 1/60 s, so runUntil(2) runs up to 120 frames. The
        // condition is checked before each frame and once after the last.
        repeat(seconds * 60) {
            if (done()) return true
            frame()
        }
        return done()
    }

    /** Loads [actors] as the running village does and runs until their art is in. */
    fun load(vararg actors: IxriTix) {
        for (a in actors) a.whenLoaded(null)
        // Fails the test if any art is still not loaded after 10 s of simulated time.
        assertTrue(runUntil(10) { actors.all { it.spineObject.isLoaded } })
    }

    /** Stands [animal], idle, on [spot] at ([x], [z]). */
    fun place(animal: Animal, x: Float, z: Float, spot: PoseType.SpotType = PoseType.SpotType.ROAD) {
        animal.resetActor()
        animal.worldX = x
        animal.worldZ = z
        animal.spot = spot
    }

    /** Runs until [done], recording each clip that [actor]'s track 0 changes to. */
    fun record(actor: IxriTix, clips: MutableList<String>, seconds: Int, done: () -> Boolean) = runUntil(seconds) {
        val name = actor.trackNames[0]
        // Empty names are skipped and a clip that lasts over several frames is recorded once. The
        // same clip after a different one is recorded again.
        if (name.isNotEmpty() && clips.lastOrNull() != name) clips.add(name)
        done()
    }
}

/** A test of the village: after each test the villages it made are disposed, so none keeps ticking. */
abstract class VillageTest {
    @AfterEach
    fun disposeVillages() {
        made.forEach { it.dispose() }
        made.clear()
    }
}

/**
 * One list for every TestVillage in the run; only VillageTest.disposeVillages empties it.
 */
private val made = ArrayList<TestVillage>()

/** The run's trace lines (sounds, scripts) while [block] runs. */
fun trace(block: () -> Unit): List<String> {
    val out = ByteArrayOutputStream()
    val old = System.out
    // Trace lines go to System.out, so they are captured here.
    System.setOut(PrintStream(out))
    Trace.enabled = true
    try {
        block()
    } finally {
        Trace.enabled = false
        System.setOut(old)
    }
    // lines() keeps a final empty entry when the output ends with a newline.
    return out.toString().lines()
}
