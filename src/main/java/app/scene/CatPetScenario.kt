/*
 * Runs a two-actor scene in which a bench character calls and pets a cat. scriptA must be a
 * YawnIdleBehavior and scriptB a GrandmaBenchScript, and they are driven through thinkingA and
 * thinkingB. The two think methods share petCount, remainingPets and finished: each side plays its
 * intro once, A counts down two pet rounds, and A's ending lets B hand its AI back. onStart runs
 * when the pair is released and undoes the cat attachment and the pseudo-depth override.
 */
package app.scene

import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.action.IdleBehavior
import app.action.PlaySoundAction
import app.character.ActorScript
import app.grandma.GrandmaBenchScript
import app.street.animal.YawnIdleBehavior
import scripting.Script

/**
 * Координирует сцену, где бабушка на скамейке гладит кота.
 */
class CatPetScenario(a: ActorScript, b: ActorScript) :
  ScriptPairScenario(a, b, ScriptPairScenario.ScriptStartMode.BOTH) {
  /**
   * Counts intro sequences played by both sides together. Once it reaches 2, each side has had its
   * intro and both skip it.
   */
  private var petCount = 0
  /**
   * Only thinkingA decrements it, and thinkingB reads it to queue its end animation in the same
   * round.
   */
  private var remainingPets = 2
  private var finished = false

  override fun onStart() {
    check(scriptA is YawnIdleBehavior)
    if ((scriptA as YawnIdleBehavior).isCatHidden)
      (scriptA as YawnIdleBehavior).detachCat()
    check(scriptB is GrandmaBenchScript)
    (scriptB as GrandmaBenchScript).actor.setPseudoZ(Float.NaN)
  }

  override fun thinkingA(s: ActorScript) {
    require(s is YawnIdleBehavior)
    // Example, if A's first call comes before B's: call 1 takes remainingPets from 2 to 1 and
    // plays the intro. Call 2 takes it to 0 and queues the end. Call 3 lands here and sets
    // finished for B.
    if (remainingPets == 0) {
      s.commandQueue.startCommand(ExtractAiBehavior())
      finished = true
      return
    }

    --remainingPets
    if (petCount != 2) {
      s.attachCat()
      s.enqueueCommand(BarrierCommand())
      s.addPlayAnimationBlendless("scene/grandma_pet/call_cat")
      s.enqueueCommand(BarrierCommand())
      s.enqueueCommand(PlaySoundAction("core/cat-01").apply {
        delayMillis = 500
        volume = 0.1f
      })
      s.enqueuePlayAnimation("scene/grandma_pet/start")
      ++petCount
    }
    s.enqueueCommand(BarrierCommand())
    s.enqueueCommand(PlaySoundAction("village/cat_purr_long.ogg").apply { delayMillis = 500 })
    s.enqueuePlayAnimation("scene/grandma_pet/pet_cat")
    if (remainingPets == 0) {
      s.enqueueCommand(BarrierCommand())
      s.enqueuePlayAnimation("scene/grandma_pet/end")
      s.enqueueScript(object : Script() {
        override fun doStart() {
          s.detachCat()
          // Компенсируем сдвиг актёра после отсоединения кота
          val a = s.actor
          // For a catOffset x of 10 and a screenScale of 2, the actor moves 20 screen units to the
          // left.
          a.setScreenX(a.screenX - YawnIdleBehavior.catOffset.data[0] * a.screenScale)
          s.enqueueCommand(IdleBehavior(0))
          finish()
        }
      })
    }
  }

  override fun thinkingB(s: ActorScript) {
    check(s is GrandmaBenchScript)
    if (finished) {
      s.commandQueue.startCommand(ExtractAiBehavior())
      return
    }

    if (petCount != 2) {
      // Depth is node 34's second coordinate plus 64.
      s.actor.setPseudoZ(s.nodes.getNode(34).position.data[1] + 65f - 1)
      s.enqueueCommand(BarrierCommand())
      s.enqueuePlayAnimation("bench/cat_scene/call_cat")
      s.enqueueCommand(BarrierCommand())
      s.enqueuePlayAnimation("bench/cat_scene/start")
      ++petCount
    }
    s.enqueueCommand(BarrierCommand())
    s.enqueuePlayAnimation("bench/cat_scene/pet_cat")
    if (remainingPets == 0) {
      s.enqueueCommand(BarrierCommand())
      s.enqueuePlayAnimation("bench/cat_scene/end")
    }
  }

}
