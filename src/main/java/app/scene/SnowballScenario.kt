/*
 * Runs a turn-based snowball fight between grandpa (A) and grandma (B), with the scripts read from
 * the actors' running scripts. A shared step counter alternates turns, and each accepted turn
 * advances it by one, so stage = (step - 1) / 2 rises once per full exchange. Stage 0 plays the
 * setup, and stages 1 to 10 each play one row of phrase. Any later stage sends both actors off.
 * The nested scene behaviors mark the "snowball" activity on each side, and once both sides are
 * ready the grandpa state creates the scenario.
 */
package app.scene

import app.action.AnimationFrameCommand
import app.action.BarrierCommand
import app.action.GoCommand
import app.action.GoneBehavior
import app.action.ModeCommand
import app.behavior.GoTargetBehavior
import app.behavior.HeadTrackingActor
import app.character.ActorBehavior
import app.character.GoHouseBehavior
import app.character.ActorScript
import app.character.WalkPlan
import app.grandma.Grandma
import app.grandma.GrandmaBehavior
import app.scene.grandpa.GrandpaActor
import app.scene.grandpa.GrandpaBase
import app.ixritix.IxriTix
import geom.Vector2
import scripting.Script
import util.DirectionUtil

class SnowballScenario(grandpa: IxriTix, grandma: IxriTix) :
  ScriptPairScenario(grandpa, grandma) {
  /**
   * Starts at 0 and only ever rises, by one per accepted turn. Nothing resets it.
   */
  private var step = 0
  private val maxSteps = 10
  /**
   * Trace: grandpa's first turn sets step to 1 and grandma's sets it to 2, and both give stage 0.
   * Steps 3 and 4 give stage 1, which uses phrase[0].
   */
  private val stage : Int get() {
    return (step -1)/2
  }
  private val stepNumber : Int get() {
    return stage-1
  }
  /**
   * Row i holds grandpa's and grandma's animations for stage i + 1. With 10 rows and maxSteps 10,
   * the two bounds checked below agree, so row 9 plays at stage 10.
   */
  private val phrase: Array<Pair<String, String>> = arrayOf(
    "play_snowballs/throw" to "play_snowballs/tease2",
    "play_snowballs/tease" to "play_snowballs/defeat",
    "play_snowballs/throw" to "play_snowballs/throw",
    "play_snowballs/miss_1" to "play_snowballs/miss_fatality",
    "play_snowballs/tease" to "play_snowballs/throw",
    "play_snowballs/miss_2" to "play_snowballs/throw",
    "play_snowballs/miss_fatality" to "play_snowballs/tease2",
    "play_snowballs/throw" to "play_snowballs/throw",
    "play_snowballs/miss_2" to "play_snowballs/miss_1",
    "play_snowballs/final" to "play_snowballs/final",
  )

  private fun onIdle(){

  }

  private fun setStep(g: Int) {
    step = g
    if (step % 2 == 0) {
      onIdle()
    }
  }

  private fun turnGrandpa(grandpa: GrandpaActor, it: Script) {
      grandpa.direction = DirectionUtil.opposite(grandpa.direction)
    }

  /**
   * Finishes grandma's script only if her actor has settled, then takes the AI back from grandpa's
   * script.
   */
  private fun finishSnowball(scenario: SnowballScenario, script: ActorScript, it: Script) {
    if (scenario.scriptB.actor.settled) {
      scenario.scriptB.finish()
    }
    script.extractAI()
  }


  private fun flipDirection(script: ActorScript, it: Script) {
    script.actor.setDirection(DirectionUtil.opposite(script.actor.getDirection()))
  }

  // Чётные шаги — ход дедушки, нечётные — ход бабушки
  override fun thinkingA(s: ActorScript) {
    require(s is GrandpaBase)
    // A call on grandma's turn queues nothing and leaves step unchanged, so a repeated grandpa
    // think cannot skip her turn.
    if (step % 2 == 1) return
    setStep(step + 1)
    val grandpa = s.actor as GrandpaActor
    if (stage == 0) {
      s.enqueueCommand(BarrierCommand())
      // With flag 1 set, grandpa is placed at the start point at once. Otherwise he walks there,
      // stops and plays the invite.
      if (s.hasFlag(1)) {
        grandpa.setWorldPositionXZ(Vector2(-400f, 769f))
      } else {
        val command = GoCommand(5, Vector2(-200f, 0f))
        command.setStop(true)
        command.setWaitCycle(true)
        s.enqueueCommand(command)
        s.addPlayAnimationBlendless("play_snowballs/invite")
      }
      s.enqueueCallback { turnGrandpa(grandpa, it) }
      s.enqueueCommand(AnimationFrameCommand(s.idleAnimName()))
      return
    }

    // Trace: going from step 22 to 23 gives stage 11, which fails this check, so grandpa runs to x
    // 200 and plays the nevermind reaction.
    if (stage <= maxSteps && stepNumber <= phrase.size - 1) {

      s.enqueueCommand(BarrierCommand())
      s.addPlayAnimationBlendless(phrase[stepNumber].first)
      return
    }
    grandpa.clearActivity()
    s.enqueueCommand(ModeCommand("run"))
    s.enqueueCommand(GoCommand(Vector2(200f, grandpa.worldZ)))
    s.enqueueCommand(ModeCommand("walk"))
    s.enqueuePlayAnimation("reaction/nevermind")
    // Passes the scenario itself so finishSnowball can reach grandma's script as scriptB.
    s.enqueueCallback { finishSnowball(this, s, it) }
  }

  override fun thinkingB(s: ActorScript) {
    require (s is GrandmaBehavior)
    if (step % 2 == 0) return
    setStep(step + 1)
    if (stage == 0) {
      s.enqueueCommand(BarrierCommand())
      if ((!s.hasFlag(1))) {
        s.addPlayAnimationBlendless("play_snowballs/throw")
        s.addPlayAnimationBlendless("play_snowballs/tease2")
      }
      else {
        // With flag 1, her opening throw is skipped and only a delay of 100 is queued.
        s.enqueueDelay(100)
      }

      return
    }

    if (stage <= maxSteps && stepNumber <= phrase.size - 1) {

      s.enqueueCommand(BarrierCommand())
      s.addPlayAnimationBlendless(phrase[stepNumber].second)
      return
    }
    // After stage 10 she turns, runs to a point off the viewport at her current depth and leaves
    // invisible through GoneBehavior.
    s.grandma.clearActivity()
    s.enqueueCallback {flipDirection(s, it)  }
    s.enqueueCommand(ModeCommand("run"))
    s.enqueueCommand(GoCommand(Vector2(s.grandma.getXOffViewport(2, s.actor.worldZ),s.actor.worldZ)))
    val goneBehavior = GoneBehavior()
    goneBehavior.setVisible(false)
    s.enqueueCommand(goneBehavior)
  }

  class SnowballGrandpaScene: ActorBehavior() {
    init {
      targetId = 23
      offsetY = 50f
      fixedSide = 1
      paused = true
    }

    override fun buildTask(ixriTix: IxriTix): SnowballGrandpaState {
      // The cast throws unless the actor is a GrandpaActor.
      return SnowballGrandpaState(ixriTix as GrandpaActor)
    }

    class SnowballGrandpaState(grandpa: GrandpaActor): GrandpaBase("go", grandpa) {
      val grandma: Grandma get() = gameContext.grandma

      override fun doThink() {
        // If either side has lost the "snowball" activity, grandpa walks home under a paused
        // GoHouseBehavior plan and then leaves through GoneBehavior.
        if (!(human.isActivity("snowball")) || !(grandma.isActivity("snowball"))) {
          val walkBehavior : WalkPlan = GoHouseBehavior()
          walkBehavior.paused = true
          enqueueScript(GoTargetBehavior(grandpa, walkBehavior))
          enqueueCommand(GoneBehavior())
          return
        }

        // Grandma has only queued the activity, so grandpa scratches his head and queues nothing
        // else on this think.
        if (grandma.queuedActivity == "snowball") {
          enqueuePlayAnimation("mini_scene/scratch_head")
          return
        }
        enqueueCallback { startGrandpaSnowball(this, it) }
      }

      override fun doFinish() {
        grandpa.clearActivity()
      }

      override fun allowsFlip(baseAnim: String): Boolean {
        // Snowball animations carry their own head moves: the head layers stay off over them.
        if (baseAnim.startsWith("play_snowballs")
        ) return false
        return super.allowsFlip(baseAnim)
      }

      override fun doStart() {
        // Both states test this activity on every think, so clearing it in doFinish sends the
        // other side home on its next doThink.
        human.setActivity("snowball")
    }

      private fun startGrandpaSnowball(
        state: SnowballGrandpaState,
        it: Script
      ) {
        // Passes actors, not scripts, so prepareScripts reads the scripts each actor is running at
        // that moment.
        state.currentCommand = SnowballScenario(state.grandpa, state.grandma)
      }


    }
  }

  class SnowballGrandmaScene: ActorBehavior() {

    init {
      targetId = 1
      offsetX = 83f
      offsetY = 50F
      fixedSide = 1

      paused = true
    }

    override fun buildTask(ixriTix: IxriTix): SnowballGrandmaState {
      // The cast throws unless the actor is a Grandma.
      return SnowballGrandmaState(ixriTix as Grandma)
    }

    class SnowballGrandmaState(grandma: Grandma): GrandmaBehavior("go", grandma) {

      val grandpa: GrandpaActor get() = gameContext.grandpa

      override fun doFinish() {
        grandma.clearActivity()
      }

      override fun allowsFlip(baseAnim: String): Boolean {
        // Grandma's idle animations as well: her head stays still while she waits.
        if ((baseAnim.startsWith("play_snowballs")) || baseAnim.startsWith("idle")) {
          return false
        }
        return super.allowsFlip(baseAnim)
      }

      override fun doThink() {
        if (!human.isActivity("snowball") || !grandpa.isActivity("snowball")){
         val behavior : HeadTrackingActor = human
          val walkBehavior : WalkPlan = GoHouseBehavior()
          walkBehavior.paused = true
          enqueueScript(GoTargetBehavior(behavior,walkBehavior))
          enqueueCommand(GoneBehavior())
          return
        }
        // While grandpa has only queued the activity, grandma plays idle/0. Otherwise this think
        // queues nothing.
        if (grandpa.queuedActivity == "snowball") {
          enqueuePlayAnimation("idle/0")
        }
      }
      override fun doStart() {
        human.setActivity("snowball")
      }
    }


  }

  companion object SnowballScenarioCompanion {
  }
}
