/*
 * Plays the moment when a fishing grandpa catches the cat. thinkingA drives the cat's
 * FisherBehavior script and thinkingB the GrandpaBase script. Each think call queues its whole
 * reaction at once, ending in ExtractAiBehavior. The cat turns, flees, walks back to its tree spot
 * and sits, while the grandpa wakes, plays the busted animation and returns to his fishing sleep.
 */
package app.scene

import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.action.GoCommand
import app.action.ModeCommand
import app.behavior.HeadTrackingActor
import app.character.ActorScript
import app.scene.grandpa.GrandpaBase
import app.street.animal.CatActor
import app.street.animal.CatChangePose
import app.street.animal.FisherBehavior
import app.street.animal.FishingTreeActivity
import geom.Vector2
import poses.Pose
import scripting.Script
import util.DirectionUtil

/**
 * Координирует сцену, где дедушка на рыбалке застаёт кота.
 */
class FishingCatScenario(a: ActorScript, b: ActorScript) :
  ScriptPairScenario(a, b, ScriptPairScenario.ScriptStartMode.BOTH) {

  override fun thinkingA(s: ActorScript) {
    require(s is FisherBehavior)
    // The cast throws if the script's actor is not a CatActor.
    val cat = s.actor as CatActor
    // Кот убегает от деда, затем возвращается к месту рыбалки и садится
    val actor = s.actor
    s.enqueueCommand(BarrierCommand())
    s.addPlayAnimationBlendless("scene/fisher/fishing_busted")
    s.enqueueCallback { standUpCat(s, cat, it) }
    s.enqueueCommand(ModeCommand("run"))
    // Flees 200 world units toward lower X at the same depth, for example from x 500 to x 300.
    // Only this leg sets waitCycle.
    val command = GoCommand(Vector2(actor.worldX - 200, actor.worldZ))
    command.setWaitCycle(true)
    s.enqueueCommand(command)
    s.enqueueCommand(ModeCommand("walk"))
    val fishingAction = GoCommand(FishingTreeActivity(s).resolvePoint(s))
    // Arrives exactly, so the sitting pose starts on the point resolved from FishingTreeActivity.
    fishingAction.setExact(true)
    s.enqueueCommand(fishingAction)
    s.enqueueCommand(CatChangePose(Pose.SIT))
    s.enqueueCommand(ExtractAiBehavior())
  }

  override fun thinkingB(s: ActorScript) {
    check(s is GrandpaBase)
    // Only the season id "winter" selects the winter_fishing animation set.
    val winter = s.villageLandscape.getContext().model.season.getId() == "winter"

    s.enqueueCommand(BarrierCommand())
    // Cancels the running command, so the queue moves on to the wake-up animations queued below.
    s.commandQueue.cancelCurrent()
    s.enqueuePlayAnimation(if (winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
    s.enqueuePlayAnimation(
      if (winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted"
    )
    s.enqueueCallback { startFishingSleep(s, it) }
    s.enqueueCommand(ExtractAiBehavior())
  }

  private fun startFishingSleep(script: ActorScript, it: Script) {
    // The cast below throws if the script is not a GrandpaBase.
    script.scriptQueue.post(script.TypedScript("fishing_sleep"))
    (script as GrandpaBase).human.setHeadVariation(HeadTrackingActor.HeadVariation.RANDOM)
  }

  private fun standUpCat(script: ActorScript, cat: CatActor, it: Script) {
    // Turns the script around so the run that follows starts facing away.
    script.direction = DirectionUtil.opposite(script.direction)
    cat.pose = Pose.STAND
  }

}
