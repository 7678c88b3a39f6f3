/*
 * Runs a petting exchange between a lying dog (script A) and grandpa or grandma (script B), chosen
 * by human. The human side strokes maxStroke times, then extracts its AI and sets finished. The
 * dog repeats petting, lying idle and a 1000 delay until it sees finished and extracts as well.
 */
package app.scene

import app.action.BarrierCommand
import app.action.DelayCommand
import app.action.ExtractAiBehavior
import app.character.ActorScript
import app.character.Character
import app.dog.DogBehavior
import app.grandma.GrandmaBenchScript
import app.scene.grandpa.GrandpaBenchScene

class PettingLieScene(a: ActorScript, b: ActorScript, human: Character) :
    ScriptPairScenario(a, b, ScriptPairScenario.ScriptStartMode.BOTH) {
    private var finished = false
    private val person = human

    /**
     * Starting at 1, the first thinkingB call strokes once and drops the count to 0, and the
     * second call ends the human side.
     */
    private var maxStroke = 1

    override fun thinkingA(s: ActorScript) {
        require(s is DogBehavior)

        if (finished) {
            s.commandQueue.addCommand(ExtractAiBehavior())
            return
        }

        s.enqueueCommand(BarrierCommand())

        s.enqueueCommand(s.AllowHead(true))

        s.enqueueCommand(s.PettingAnimation(if (person == Character.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))

        s.enqueueCommand(s.PettingAnimation("idle/lie_default"))

        s.enqueueCommand(DelayCommand(1000))
    }

    override fun thinkingB(s: ActorScript) {
        if (maxStroke == 0) {
            s.commandQueue.addCommand(ExtractAiBehavior())
            finished = true
            return
        }

        this.maxStroke = maxStroke - 1

        s.enqueueCommand(BarrierCommand())
        // A Character that is neither GRANDPA nor GRANDMA gets only the barrier; check throws
        // IllegalStateException if the script type does not match.
        if (person == Character.GRANDPA) {
            check(s is GrandpaBenchScene)

            s.enqueueCommand(s.AnimationAction("bench/pet_dog"))
        } else if (person == Character.GRANDMA) {
            check(s is GrandmaBenchScript)

            s.enqueueCommand(s.BenchAction("bench/pet_dog"))
        }
    }


}
