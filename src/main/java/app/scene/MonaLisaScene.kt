/*
 * Plays a painting scene for a pair of scripts: A paints in six steps with random idle pauses
 * while B watches from a bench. Each then reaches a BarrierCommand, after which A finishes and
 * moves off while B waits and reacts twice.
 */
package app.scene

import app.action.BarrierCommand
import app.action.DelayCommand
import app.action.ExtractAiBehavior
import app.action.MoveAction
import app.character.ActorScript
import app.grandma.GrandmaBenchScript
import app.scene.grandpa.ArtistScene
import kotlin.random.Random

class MonaLisaScene(
    a: ActorScript, b: ActorScript,
    startNow: ScriptStartMode
): ScriptPairScenario(a,b,startNow) {
    override fun thinkingA(s: ActorScript) {
        require(s is ArtistScene)

        s.enqueueCommand(s.ArtistAction("artist/monalisa/start"))
        for(i in 0 until 6) {
            // Each step gets its idle animation with a one-in-three chance; the paint animation
            // always follows.
            if(Random.nextInt(3) == 0) {
                s.enqueueCommand(s.ArtistAction(ArtistScene.monalisaIdleAnims[i]))
            }
            s.enqueueCommand(s.ArtistAction(ArtistScene.monalisaPaintAnims[i]))
        }
        // Index 6 is read after the loop, so monalisaIdleAnims needs seven entries while
        // monalisaPaintAnims needs six.
        s.enqueueCommand(s.ArtistAction(ArtistScene.monalisaIdleAnims[6]))
        s.enqueueCommand(BarrierCommand())
        s.enqueueCommand(s.ArtistAction("artist/monalisa/finish"))
        s.enqueueCommand(MoveAction(9, MoveAction.MoveMode.MOVE))
        s.enqueueCommand(ExtractAiBehavior())
    }

    override fun thinkingB(s: ActorScript) {
        require(s is GrandmaBenchScript) {"grandma on bench expected"}
        s.enqueueCommand(s.BenchAction("monalisa/start"))
        s.enqueueCommand(s.BenchAction("monalisa/idle"))
        s.enqueueCommand(BarrierCommand())
        s.enqueueCommand(DelayCommand(3000))
        s.enqueueCommand(s.BenchAction("monalisa/reaction"))
        s.enqueueCommand(s.BenchAction("monalisa/reaction"))
        s.enqueueCommand(ExtractAiBehavior())
    }
}
