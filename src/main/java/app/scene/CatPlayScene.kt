/*
 * Runs grandma (script A) and a cat (script B) through a play game in rounds, counted by a step
 * that both scripts share. The first two steps queue blendless start animations. Each later step
 * queues either the default or, when the stumble roll came up, a fall. Once step/2 reaches
 * totalRounds, both sides play their end animation, clear their activity and return to the AI.
 */
package app.scene

import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.character.ActorScript
import app.grandma.GrandmaBehavior
import app.street.animal.CatScript
import poses.Pose
import app.random.RandomSource

class CatPlayScene(a: ActorScript, b: ActorScript, startNow: ScriptPairScenario.ScriptStartMode) :
    ScriptPairScenario(a, b, startNow) {
    /**
     * Both thinkingA and thinkingB advance this counter, so one call per side makes one round and
     * step/2 is the round number.
     */
    private var step = 0

    private var stumble = false

    /**
     * Number of rounds before the end branch fires; a value of 5, for example, ends the game once
     * step reaches 10.
     */
    private val totalRounds = RandomSource.nextInt(4, 10)

    private fun rollStumble() {
        stumble = RandomSource.nextFloat() < .2f
    }

    /**
     * stumble is re-rolled only when the new step is even, so the value rolled on reaching step 4
     * still holds at step 5 and both sides see the same choice for that round; the 0.2 threshold
     * makes about one round in five a fall.
     */
    private fun advanceStep(step: Int) {
        this.step = step
        if (step % 2 == 0) {
            rollStumble()
        }
    }

    override fun thinkingA(s: ActorScript) {
        require(s is GrandmaBehavior)
        // Every branch ends in break, so the loop body runs once per call.
        while (true) {
            if (step < 2) {
                s.addPlayAnimationBlendless("play_cat/start")
            } else if (step / 2 >= totalRounds) {
                s.enqueueCommand(BarrierCommand())

                s.enqueuePlayAnimation("play_cat/end")

                s.grandma.clearActivity()

                s.enqueueCommand(ExtractAiBehavior())
                break
            } else {
                if (stumble) {
                    //fall
                    s.enqueueCommand(BarrierCommand())

                    s.enqueuePlayAnimation("play_cat/fall")

                    advanceStep(step + 1)
                    break
                } else {
                    //default
                    s.enqueueCommand(BarrierCommand())

                    s.enqueuePlayAnimation("play_cat/default")

                    advanceStep(step + 1)

                    break
                }
            }

            advanceStep(step + 1)

            break
        }
    }

    override fun thinkingB(s: ActorScript) {
        require(s is CatScript)
        while (true) {
            // On steps 0 and 1 the cat is put in the STAND pose before its start animation is
            // queued.
            if (step < 2) {
                s.assumePose(Pose.STAND)

                // Начальная анимация
                s.addPlayAnimationBlendless("scene/play/start")

                advanceStep(step + 1)
                break
            } else if (step / 2 >= totalRounds) {
                s.enqueueCommand(BarrierCommand())

                s.enqueuePlayAnimation("scene/play/end")

                s.cat.clearActivity()

                s.enqueueCommand(ExtractAiBehavior())
                break
            } else {
                if (stumble) {
                    //fall
                    s.enqueueCommand(BarrierCommand())

                    s.enqueuePlayAnimation("scene/play/fall")

                    advanceStep(step + 1)

                    break
                } else {
                    //default
                    s.enqueueCommand(BarrierCommand())

                    s.enqueuePlayAnimation("scene/play/default")

                    advanceStep(step + 1)

                    break
                }

            }
        }
    }

    companion object
}
