package app.scene

import app.action.RunScriptAction
import app.character.ActorScript
import app.ixritix.IxriTix
import app.testing.TestVillage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue

/**
 * Frames of a village run that record, for each of [actors], the clips its track 0 starts (with
 * the frame they start in) and the scripts that take part in a pair scene (they get its AI).
 */
internal class SceneRun(private val village: TestVillage, private vararg val actors: IxriTix) {
    private var frame = 0
    /**
     * One list per actor; asking for an actor not given here throws.
     */
    private val clips = actors.associateWith { ArrayList<Pair<Int, String>>() }
    /**
     * Compared by identity, so a new entry of a clip with the same name counts as a new start.
     */
    private val entries = HashMap<IxriTix, Any?>()
    /**
     * Kept in the order the scripts first had an AI, so last() is the one that got it last.
     */
    val sceneScripts = LinkedHashSet<ActorScript>()

    /**
     * The frame count goes on across calls, so frames of different runs compare; done is asked
     * after the frame is recorded.
     */
    fun run(seconds: Int, done: () -> Boolean) = village.runUntil(seconds) {
        for (a in actors) {
            val entry = a.trackEntries[0]
            if (entry != null && entry !== entries[a]) {
                entries[a] = entry
                clips.getValue(a).add(frame to a.trackNames[0])
            }
            val script = running(a)
            // A script stays in the set once added, even after its AI is taken back.
            if (script?.ai != null) sceneScripts.add(script)
        }
        frame++
        done()
    }

    /** The clips [a] started whose names begin with [prefix], with their frames. */
    fun clips(a: IxriTix, prefix: String = "") = clips.getValue(a).filter { it.second.startsWith(prefix) }

    fun names(a: IxriTix, prefix: String = "") = clips(a, prefix).map { it.second }

    /** The script [a] runs now: the innermost one, as a scene takes it. */
    fun running(a: IxriTix): ActorScript? {
        var script = a.script as? ActorScript ?: return null
        // Follows each script run by a RunScriptAction down to the last ActorScript in the chain.
        while (true) script = (script.commandQueue.currentCommand as? RunScriptAction)?.runningScript() as? ActorScript ?: return script
    }

    /** Each clip of [a] starts together with the clip of [b] at the same place (within 2 frames). */
    fun assertInStep(a: List<Pair<Int, String>>, b: List<Pair<Int, String>>) {
        assertEquals(a.size, b.size, "clips $a / $b")
        for ((x, y) in a.zip(b)) assertTrue(Math.abs(x.first - y.first) <= 2, "not in step: $x / $y")
    }

    /** The scene is over for every script that took part: its AI is back and it has no partner. */
    fun assertScenesReleased() {
        // A pair scene has at least two scripts; fewer means the scene never took them.
        assertTrue(sceneScripts.size >= 2, "scene scripts: $sceneScripts")
        for (s in sceneScripts) {
            assertEquals(null, s.ai, "${s.scriptId} keeps the scene's AI")
            assertTrue(s.listeners.isEmpty(), "${s.scriptId} stays linked to ${s.listeners}")
        }
    }
}
