/*
 * Runs a bench nap for a pair of scripts. B falls asleep for a random number of idle loops and
 * then wakes, while A waits beside it at a depth tied to B's. Both end with ExtractAiBehavior once
 * B has woken.
 */
package app.scene

import app.action.ExtractAiBehavior
import app.character.ActorScript
import app.grandma.GrandmaBenchScript
import app.scene.grandpa.GrandpaBenchScene
import kotlin.random.Random

class BenchDozeScene(
    a: ActorScript, b: ActorScript,
    startNow: ScriptStartMode
): ScriptPairScenario(a,b,startNow) {

    private var sleepStarted = false
    private var finished = false

    override fun onStart() {
        scriptA.actor.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(s: ActorScript) {
        // Only a GrandpaBenchScene can take part in this scene; any other script fails here.
        require(s is GrandpaBenchScene)

        // Queued on every call, so A's depth is re-pinned one unit above B's each time it plans.
        s.enqueueCallback { s.actor.setPseudoZ(scriptB.actor.worldZ + 1f) }
        if(finished) {
            s.enqueueCommand(ExtractAiBehavior())
        } else {
            s.enqueueCommand(s.WaitCommand())
        }
    }

    override fun thinkingB(s: ActorScript) {
        require(s is GrandmaBenchScript)
        if(sleepStarted) {
            s.enqueueCommand(s.BenchAction("bench/sleep_finish"))
            s.enqueueCommand(ExtractAiBehavior())
            finished = true
        } else {
            s.enqueueCommand(s.BenchAction("bench/sleep_start"))
            // nextInt(5, 7) returns 5 or 6 and 0..n is inclusive, so 6 or 7 idle loops are queued.
            for (i in 0..Random.nextInt(5, 7)) {
                s.enqueueCommand(s.BenchAction("bench/sleep_idle"))
            }
            sleepStarted = true
        }
    }
}
