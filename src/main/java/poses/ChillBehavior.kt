/*
 * Walks an animal toward a target WalkPlan, optionally pausing at intermediate points on the
 * straight line from where the script started to the target. onEnter must run first: it records
 * that start point, which computeChillZ needs. onExitCleanup picks the next step from phase. After
 * reaching the target it stops. After a chill point it runs the animal's own behavior if there is
 * one, and otherwise decides again between chilling further and going straight to the target.
 */
package poses

import app.character.ActivityResult
import app.character.WalkPlan
import app.random.RandomSource
import app.ixritix.IxriTix.InertiaMode
import kotlin.math.abs
import kotlin.math.sign

/**
 * Walks the animal to the target. On a long way it may first walk to a random point
 * on the line towards the target and chill there.
 */
class ChillBehavior(
    animal: Animal,
	private val target: WalkPlan
) : AnimalBehavior("chill", animal) {


    private enum class ChillPhase {
        CHILL,
        TARGET
    }

    private var phase: ChillPhase? = null
    private var targetDelayed = false
    private var ready = true

    private var startX = Float.NaN
    private var startZ = Float.NaN
    /**
     * With 0.1, the largest random pause distance is 200/0.1 − 50 = 1950.
     */
    private var chillSpeed = .1f

 	private fun chillAt(distance: Float) {
		phase = ChillPhase.CHILL
		// The chill point lies distance along x toward the target from the current x.
		val x = actor.worldX + sign(target.startX - actor.worldX) * distance
		val z = computeChillZ(x)
		val plan = WalkPlan(x, z)
        plan.visible = true
        plan.finished = true
        enqueueScript(GoTargetAction(animal, plan))
	}

	private fun moveToTarget() {
		phase = ChillPhase.TARGET
		enqueueScript(GoTargetAction(animal, target))
	}

	/**
	 * Linear interpolation on the start→target line. For example, start (0,100), target (1000,300)
	 * and x=250 give 100 + 250·200/1000 = 150.
	 */
	private fun computeChillZ(x: Float): Float {
		if (startZ == target.startY) return startZ
		return startZ + (x - startX) * (target.startY - startZ) / (target.startX - startX)
	}

	override fun rejectActivity(activity: String): ActivityResult {
        return ActivityResult.PASS
    }

	override fun onEnter() {
        movementController.inertiaMode = InertiaMode.NO_INERTIA
        startX = actor.worldX
		startZ = actor.worldZ
        assumePose(Pose.STAND)
	}

	override fun onExitCleanup() {
        when (phase) {
            ChillPhase.TARGET -> {
                phase = null
                enqueueStop()
                return
            }
            ChillPhase.CHILL -> {
                phase = null
                // If the animal has no behavior, control falls through to choosing the next leg.
                val chillTaskFactory = animal.createBehavior()
                if (chillTaskFactory != null) {
                    enqueueScript(chillTaskFactory)
                    assumePose(Pose.STAND)
                    return
                }
            }
            else -> {}
        }

        if (targetDelayed) {
            moveToTarget()
            return
        }
		// Chilling is considered only beyond 250. The pause distance is 50 + r·1950, between 50
		// and 2000, and is used only if it is shorter than the remaining gap. For example, a gap
		// of 800 with r = 0.2 gives 440, so the animal chills 440 toward the target.
		val xDiffAbs = abs(target.startX - actor.worldX)
		val recentChillTarget = 250f
		if (xDiffAbs > recentChillTarget) {
			val speed = chillSpeed

			if (speed != 0.0f) { // divide-by-zero prevention
				val maxDelayPossible = kotlin.math.max(0.0f, (if (speed > 0.01) 200.0f / speed else 1000.0f) - 50.0f)
				val maxDelay = 50.0f + RandomSource.nextFloat() * maxDelayPossible
				if (maxDelay < xDiffAbs) {
					chillAt(maxDelay)
                    return
				}
			}
		}
        moveToTarget()
	}

}
