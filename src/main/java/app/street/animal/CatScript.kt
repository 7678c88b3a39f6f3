/*
 * Base for cat behaviours. Each cat gets a random walk scale, blend times between specific clips,
 * and an eased height after a settle. createPlan picks the next activity from the spot type the
 * cat is at. Bench, tree and backyard choices each may return null, so no activity starts. Many
 * choices depend on names in scriptQueue and on random rolls, so repeated calls can answer
 * differently.
 */
package app.street.animal

import app.character.ActorBehavior
import app.character.WanderBehavior
import app.ixritix.IxriTix
import common.Config
import util.DirectionUtil
import hashing.Hashing
import poses.AnimalAtLevel
import poses.AnimalBehavior
import spots.PoseType
import time.Clock
import kotlin.random.Random

abstract class CatScript(actor: IxriTix) : AnimalBehavior("cat", actor) {

    /**
     * Seconds left to settle; while above zero, onUpdate eases worldZ toward settleStartZ.
     */
    private var settleTime = 0f
    private var settleStartZ = 0f

    init {
        // Gives a walk scale in the range 0.9 to just under 1.1.
        actor.walkScale = 0.9f + Random.nextFloat() * 0.2f
        movementController.speedScale = 2.0f
    }

    val cat: CatActor
        get() = actor as CatActor

    /**
     * Short blends for turns and for moves between idle and walking. The grandma-pet end and
     * fishing-busted clips cut to any next clip with no blend. Other pairs use the base value.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if(cur == "walk/0" && next == "walk/turn") return 0.1f
        if(cur == "run/0" && next == "run/turn") return 0.1f
        if (cur.startsWith("idle/") && next == "walk/start") return 0.3f
        if (cur == "walk/stop" && next.startsWith("idle/")) return 0.4f
        if (cur == "walk/0" && next.startsWith("idle/")) return 0.25f
        if (cur.startsWith("idle/") && next == "walk/0") return 0.25f
        if(cur == "scene/grandma_pet/end") return 0f
        if(cur == "scene/fisher/fishing_busted") return 0f
        return super.getTransitionTime(cur, next)
    }

    override fun onFinish() {
        super.onFinish()
        spineObject.onPostUpdate.dispatch(spineObject)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // dt arrives in milliseconds. The per-frame factor exp(-2·secs) at dt 500 is about 0.37,
        // so a gap of 10 shrinks to about 3.7.
        val secs = dt * 0.001f
        if(settleTime > 0) {
            settleTime -= secs
            // exponentially ease worldZ toward settleStartZ
            actor.worldZ = settleStartZ + (actor.worldZ - settleStartZ) * Math.exp((-secs * 2f).toDouble()).toFloat()
        }
    }

    override val speedScale: Float get() {
            return Config.timeSpeed
        }

    override fun createPlan(): ActorBehavior? {
        if(animalSpot == PoseType.SpotType.BENCH) {
            return createBenchActivity()
        }
        if(animalSpot == PoseType.SpotType.TREE) {
            // Fishing wins over shaking whenever it is enabled. Shaking needs no queued
            // "tree_shake", a 50% roll and the cat facing the tree target.
            val fishing = FishingTreeActivity(this)
            if(fishing.isEnabled) return fishing

            val treeShake = TreeShakeActivity(this)
            if(!scriptQueue.contains("tree_shake") && Random.nextFloat() < 0.5f) {
                 if (treeShake.isFacingTarget(this)) return treeShake
            }
        }
        if(animalSpot == PoseType.SpotType.BACKYARD) {
            return createBackyardActivity()
        }
        return null
    }

    private fun createBackyardActivity(): ActorBehavior? {
        val wander = WanderBehavior(this)
        wander.state = PoseType.SpotType.BACKYARD
        // The target and the side of the offset follow the facing direction. The offset reaches 30
        // plus the actor's width beyond it.
        wander.targetId = if(direction == 1) 11 else 15
        wander.offsetX = DirectionUtil.sign(direction) * (30 + actor.width)
        // Even when facing the target, wandering starts on only 20% of calls.
        return if(wander.isFacingTarget(this) && Random.nextFloat() < 0.2f) wander else null
    }

    /**
     * Checks in order: a milk bowl that has milk, then grandma's bench, then an empty bowl. The
     * bench needs 1000 × a random 10–99 since the last bench visit, unless skipWaits is set. The
     * empty bowl needs 1000 × a random 30–59 since the last bowl visit. The waits are re-rolled on
     * every call.
     */
    private fun createBenchActivity(): AnimalAtLevel? {
        val milk = gameContext.milkState
        if(scriptQueue.contains("milk_bowl") && milk.hasMilk) {
            val bowl = MilkBowlActivity(this)
            if(bowl.isEnabled) return bowl
        }
        if(scriptQueue.contains("grandma_bench") && (Clock.now() - gameContext.cat.lastBenchVisitTime > 1000L * Random.nextInt(10, 100) || Config.skipWaits)) {
            return GrandmaBenchActivity(this)
        }
        if(scriptQueue.contains("milk_bowl") && !milk.hasMilk && Clock.now() - gameContext.cat.lastBowlVisitTime > 1000L * Random.nextInt(30, 60)) {
            return MilkBowlActivity(this)
        }
        return null
    }

    companion object {
        val sitIdleAnimations = Hashing.numberedNames("sit/idle_", 5, 1)
        private val SIT_TRACKS = "sit/tracks"
        private val SIT_TRACKS_HEAD = SIT_TRACKS + "/head"
        private val SIT_TRACKS_TAIL = SIT_TRACKS + "/tail"
        val lieIdleAnimations = Hashing.numberedNames("lie/rest/idle_", 4, 1)
    }
}
