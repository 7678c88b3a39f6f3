/*
 * Plays the cat drinking at the milk bowl. Entry claims the shared milk state and sets the cat to
 * the bowl's height. Each exit cleanup then either finishes or queues another drinking track.
 * Looping tracks lower the milk level as they play, so drinking repeats until the level reaches
 * zero, and then the end clip plays. doFinish releases the bowl and stamps the visit time that
 * CatScript's bench choice waits on.
 */
package app.street.animal

import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.character.MilkState
import app.ixritix.IxriTix
import common.Config
import hashing.Hashing
import time.Clock
import kotlin.random.Random

class DrinkMilkScript(actor: IxriTix) : CatScript(actor) {

    /**
     * A full track length of looping play lowers the level by 1/10.
     */
    private val drinkSpeed = 10

    private val milkState: MilkState
        get() = gameContext.milkState

    override fun doFinish() {
        // Releasing isInUse lets MilkBowlActivity.canRun pass again for the next visit.
        actor.worldZ = nodes.getNode(2).position.data[1] + MilkState.defaultOffset()
        gameContext.milkState.isInUse = false;
        gameContext.cat.lastBowlVisitTime = Clock.now();
    }

    override fun onEnter() {
        // Throws IllegalStateException if another drinker already holds the bowl.
        check(!milkState.isInUse)
        milkState.isInUse = true
        actor.worldZ = nodes.getNode(2).position.data[1] + MilkState.defaultOffset()
        // Clears every animation track with a zero mix duration, so the drink clips start without
        // blending from the walk.
        spineObject.state.setEmptyAnimations(0f)

        if(!milkState.hasMilk) {
            enqueuePlayAnimation("scene/drink_milk/start")
            enqueuePlayAnimation("scene/drink_milk/end")
            enqueuePlayAnimation(if(Random.nextFloat() < 0.5f) "walk/tracks/look_face" else "walk/tracks/look_around")
            return
        }

        enqueuePlayAnimation("scene/drink_milk/start")
    }

    override fun onExitCleanup() {
        // With no milk, the look-around was already queued in onEnter, so only the finish remains.
        if(!milkState.hasMilk) {
            enqueueCommand(FinishBehavior())
            return
        }
        // skipWaits empties the bowl at once, so this pass plays the end clip.
        if(Config.skipWaits) gameContext.milkState.level = 0f
        if(gameContext.milkState.level <= 0.0f) {
            enqueuePlayAnimation("scene/drink_milk/end")
            enqueueCommand(FinishBehavior())
            return
        }
        // The track at index 1 is played with looping false, so it drinks nothing. The others
        // lower the level.
        val index = Random.nextInt(DRINK_ANIMATIONS.size)
        enqueueCommand(DrinkMilkTrack(DRINK_ANIMATIONS[index], index != 1))
    }

    inner class DrinkMilkTrack(
        name: String,
        private val looping: Boolean
    ) : PlayAnimationAction(name) {

        override fun update(delta: Float) {
            super.update(delta);
            if(looping) {
                // lower the milk level in proportion to the played share of the track
                val entry = checkNotNull(owner.actor.trackEntries[0]);
                // The share of the track played this frame; e.g. delta 0.1 s on a 2 s track gives
                // 0.05, and a level drop of 0.005.
                val df = delta / entry.trackDuration;
                val milk = gameContext.milkState
                milk.level = milk.level - df / drinkSpeed;
            }
        }
    }

    companion object {
        private val DRINK_ANIMATIONS = Hashing.numberedNames("scene/drink_milk/loop", 3, 1)
    }
}
