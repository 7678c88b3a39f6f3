/*
 * Pairs grandpa asleep on the bench (script A) with grandma (script B). Grandpa plays four sleep
 * reactions and a finish, and grandma plays four wake-up animations, each followed by a barrier.
 * Both then return to the AI through ExtractAiBehavior. Grandma's pseudoZ is blanked in onStart
 * and later set from grandpa's depth by her first queued callback.
 */
package app.scene

import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.character.ActorScript
import app.grandma.GrandmaBenchScript
import app.scene.grandpa.GrandpaBenchScene

class BenchSleepScene(a: ActorScript, b: ActorScript, startNow: ScriptPairScenario.ScriptStartMode) :
    ScriptPairScenario(a, b, startNow) {
    override fun onStart() {
        // Stays NaN until thinkingB's callback sets it to grandpa's worldZ plus one, so a worldZ
        // of 3 gives 4.
        scriptB.actor.pseudoZ = Float.NaN
    }

    override fun onAfterStart() {
        // Queued commands are dropped (the sleeping grandpa's sleep loops, an idle left to
        // grandma), so his reactions start in step with her wake-up.
        scriptA.commandQueue.clear()
        scriptB.commandQueue.clear()
    }

    override fun thinkingA(s: ActorScript) {
        require(s is GrandpaBenchScene)

        // The range 0..3 is inclusive, so sleepReactionAnimations needs at least four entries;
        // with the barrier after the finish this side queues five barriers, the same count as
        // grandma's side.
        for (i in 0..3) {
            s.enqueueCommand(s.AnimationAction(GrandpaBenchScene.sleepReactionAnimations[i]))

            s.enqueueCommand(BarrierCommand())
        }

        s.enqueueCommand(s.AnimationAction("bench/bench_sleep_finish"))

        s.enqueueCommand(BarrierCommand())

        s.enqueueCommand(ExtractAiBehavior())
    }
    override fun thinkingB(s: ActorScript) {
        s.enqueueCallback { c ->
            s.actor.pseudoZ = scriptA.actor.worldZ + 1f
        }

        require(s is GrandmaBenchScript)
        // Uses the same 0..3 range over wakeUpAnimations; the extra barrier after the loop matches
        // grandpa's barrier after his finish animation.
        for (i in 0..3) {
            s.enqueueCommand(s.BenchAction(GrandmaBenchScript.wakeUpAnimations[i]))

            s.enqueueCommand(BarrierCommand())
        }
        s.enqueueCommand(BarrierCommand())

        s.enqueueCommand(ExtractAiBehavior())
    }
}
