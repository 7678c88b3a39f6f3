/*
 * Base script for animals. It queues commands that bring an animal on screen, across it and off
 * it. It picks a reachable gate or an exit point near the animal's spot. It supplies turn and
 * walk/run transition clips. approachGateOrTarget wraps a GateApproach or ApproachFactory in a
 * ChillBehavior; that target's buildTask produces the script run on arrival, either a transition,
 * an ExitBehavior or a turn-around. TurnAction flips direction once its turn clip completes.
 * attachScript records the child in Animal.currentScript so that fleeIfOnTrack can cancel it.
 */
package poses

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.GoCommand
import app.action.GoneBehavior
import app.action.ModeCommand
import app.character.ActivityResult
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.WalkPlan
import app.geometry.GeometryUtils
import util.DirectionUtil
import geom.Vector2
import geom.Vector3
import spots.PoseType
import spots.PoseType.SpotType
import app.navigation.VillageMetrics
import app.random.RandomSource
import scripting.Script
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import app.street.animal.CatScript
import app.util.MathUtil
import kotlin.math.abs

abstract class AnimalBehavior(
	id: String,
	actor: IxriTix
) : ActorScript(id, actor) {

	val animal: Animal
		get() = actor as Animal


	/**
	 * Layout of the spot the animal is at
	 */
	val animalSpotLayout: PoseType
		get() {
            return animal.spotLayout
        }

	val animalSpot: SpotType
		get() = animal.spot

	/**
	 * Marks the two blend clips as walk/run animations; Animal.computeSpeed ramps speed across
	 * them.
	 */
	override val walkRunAnimations: Set<String> get() {
        return super.walkRunAnimations + setOf("run/walk_run", "run/run_walk")
    }

	open fun canTransition(from: SpotType, to: SpotType): Boolean {
        return true
    }

	/**
	 * Returns null for an UNDEF spot before the subclass's createPlan is asked.
	 */
	fun getAnimalPlan(): ActorBehavior? {
        if (animalSpot == SpotType.UNDEF) {
            return null
        }
        return createPlan()
    }

	protected open fun createPlan(): ActorBehavior? {
        return null
    }


	/**
	 * Both targets are computed now from the current worldX. The walk goal is therefore 400 from
	 * the starting point, not 400 past the run goal, and both lie 25 deeper than the current z.
	 */
	protected fun walkAcrossScreen() {
        val viewY = actor.worldZ + 25f
        val viewX = 100f
            enqueueCommand(ModeCommand("run"))
            val c = GoCommand(Vector2(actor.worldX + DirectionUtil.sign(actor.direction) * viewX, viewY))
            c.setWaitCycle(true)
            enqueueCommand(c)
            enqueueCommand(ModeCommand("walk"))
            val c2 = GoCommand(Vector2(actor.worldX + DirectionUtil.sign(actor.direction) * 400f, viewY))
            c2.setWaitCycle(true)
            c2.setStop(true)
            enqueueCommand(c2)

    }

	protected fun approachGateOrTarget() {
		val spotLayout = this.animalSpotLayout
		var behavior: ActorBehavior? = null

		// A gate is tried only half the time; if that fails or no gate is reachable, the animal
		// heads for the spot's exit x instead.
		if (RandomSource.nextFloat() < 0.5f) {
			val plan = findNearestGate()
			if (plan != null) {
				behavior = GateApproach(plan)
			}
		}
		if (behavior == null) {
			val viewX = spotLayout.getExitX(direction)
			behavior = ApproachFactory(viewX)
		}
		enqueueScript(ChillBehavior(animal, behavior))
	}

	/**
	 * Picks uniformly among the map entries. The keys are edge indexes, so a plan overwrites an
	 * earlier one that shares an edge index, and plans sharing an edge count once.
	 */
	fun findNearestGate(): WalkPlan? {
		val map = findReachableGates()
        if (map.isEmpty()) return null
		val randomIndex = RandomSource.nextInt(map.size)
		return map.getValue(map.keys.elementAt(randomIndex))
	}

	private fun findReachableGates(): MutableMap<Int, WalkPlan> {
		val spots = animalSpotLayout.gates
		val dir = actor.direction
		val result: MutableMap<Int, WalkPlan> = LinkedHashMap()
		for (plan in spots) {
			// Skips gates whose target x lies behind the animal. For example, facing sign +1 at x
			// 300 with target 250 gives −50, which is skipped; a target at exactly the animal's x
			// is kept.
			if (DirectionUtil.sign(actor.direction)*(WalkPlan.computeTargetX(this, plan) - actor.worldX) < 0f ) continue
			for (edge in plan.steps) {
				val edgeIndex = edge.index
				// Keeps only vertical edges on the facing side whose neighbor spot canTransition
				// allows.
				if (DirectionUtil.isVertical(edgeIndex)) {
					if (edge.matchesSide(dir)) {
						val targetSpot = animalSpot.getNeighbor(edgeIndex)
						if (canTransition(animalSpot, targetSpot)) {
						    result[edgeIndex] = plan
						}
					}
				}
			}
		}
		return result
	}

    /**
     * No turn clip is used only when both angles are nonzero and differ by under 90. For example,
     * 45 and 120 differ by 75, giving null; if either angle is 0 the turn clip is always returned.
     */
    override fun getTurnAnimationNames(cur: String, next: String): Array<String>? {
            val currentAngle = getAnimationAngle(cur)
            var angle = getAnimationAngle(next)
            if (currentAngle != 0 && angle != 0) {
                val turn = abs(currentAngle - angle)
                if (turn < 90) {
                    return null
                }
            }
            return arrayOf(actor.defaultAnimation + "/turn")
        }

    /**
     * Turn clips and walk/transition clips hand over with zero transition time.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur.substringAfterLast("/").startsWith("turn")) {
            return 0f
        }
        if (cur.startsWith("walk/transition/")) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    /**
     * A direct switch between walk and run loops gets the matching blend clip in between.
     */
    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        when (cur) {
            "walk/0", "walk/default" -> {
                if (next == "run/default" || next == "run/0") {
                    return arrayOf("run/walk_run")
                }
            }
            "run/0", "run/default" -> {
                if (next == "walk/0" || next == "walk/default") {
                    return arrayOf("run/run_walk")
                }
            }
        }
        return super.getTransitionAnimations(cur, next)
    }

    fun assumePose(pose: Pose) {
        enqueueCommand(animal.createPoseAction(pose))
    }

    fun startEntering() {
        // Enters toward a point 200 before the entry plan's startX, on the side it comes from. The
        // callback then walks 100 further from wherever the animal is at that time.
        enterTo(WalkPlan(animalSpotLayout.getEntryX(direction), animalSpotLayout.z).startX - DirectionUtil.sign(direction) * 200f, animalSpotLayout.z)
        enqueueCallback {
            enqueueCommand(ModeCommand("walk"))
            val command = GoCommand(Vector2(actor.worldX + DirectionUtil.sign(direction) * 100f, actor.worldZ))
            command.setWaitCycle(true)
            enqueueCommand(command)
        }
    }

    /**
     * currentScript is set before the child is queued and cleared by its completion lambda.
     */
    fun attachScript(script: ActorScript) {
        animal.currentScript = script
        enqueueScript(script) { animal.currentScript = null }
    }

    // places the animal off screen and lets it run in towards (x, z)
    protected open fun enterTo(x: Float, z: Float) {
        // Facing direction 1 on a bench takes the bench path, which ignores x and z.
        if (animalSpot == SpotType.BENCH && direction == 1) {
            enterBench()
            return
        }
        val backDirection = DirectionUtil.opposite(direction)
        actor.worldZ = z
        // Places the actor half its width beyond the viewport edge behind it, so it starts fully
        // off screen.
        actor.screenX = gameContext.getViewportEdgeX(backDirection) - DirectionUtil.sign(direction) * actor.screenWidth / 2f
        // Queues nothing if the target lies behind this start position.
        if ((x - actor.worldX) * DirectionUtil.sign(direction) < 0f) {
            return
        }
        if (actor.worldX < animalSpotLayout.xRange.min || actor.worldX > animalSpotLayout.xRange.max) {
            // Keeps at least 100 of run-up. For example, with x=500 at worldX 450 and sign +1, the
            // gap is 50, so worldX becomes 400.
            if ((x - actor.worldX) * DirectionUtil.sign(direction) < 100f) {
                actor.worldX = x - DirectionUtil.sign(direction) * 100f
            }
            enqueueCommand(ModeCommand("run"))
            val command = GoCommand(Vector2(x, z))
            command.setWaitCycle(true)
            command.setReturnToWalk(true)
            enqueueCommand(command)
        }
    }

    /**
     * If the off-viewport x at depth 1150 is still left of nearX, nothing is queued and the actor
     * is not moved. Otherwise, while the off-viewport x at depth 1400 is left of farX, the start
     * point is the intersection from these depths and x values (first element → worldX, second →
     * worldZ). If not, the animal starts off viewport at depth 1400 and first goes to farX.
     */
    private fun enterBench() {
        val nearX = VillageMetrics.viewportWidth - 450f
        val farX = VillageMetrics.viewportWidth
        val backDirection = DirectionUtil.opposite(direction)
        val viewportX = actor.getXOffViewport(backDirection, 1150f)
        if (viewportX > nearX) {
            enqueueCommand(ModeCommand("run"))
            val farViewportX = actor.getXOffViewport(backDirection, 1400f)
            if (farViewportX < farX) {
                val crossing = GeometryUtils.intersectLines(1150f, nearX, farX, 1400f, viewportX, farViewportX)
                    ?: throw IllegalStateException("these lines must intersect")
                actor.worldX = crossing.first
                actor.worldZ = crossing.second
            } else {
                actor.worldX = actor.getXOffViewport(backDirection, 1400f)
                actor.worldZ = 1400f
                enqueueCommand(GoCommand(Vector2(farX, 1400f)))
            }
            enqueueCommand(GoCommand(Vector2(nearX, 1150f)))
            enqueueCommand(ModeCommand("walk"))
        }
    }

    // runs away when standing on the track line
    protected fun fleeIfOnTrack() {
        val trackZ = gameContext.navigation.track.z
        // Flees only strictly within 20 of the track's z.
        if (actor.worldZ > trackZ - 20f && actor.worldZ < trackZ + 20f) {
            animal.currentScript?.cancel()
            actor.clearActivity()
            if (this is CatScript) {
                gameContext.cat.pose = Pose.STAND
            }
            walkAcrossScreen()
        }
    }

    /**
     * The start point is resolved from the gate plan at construction; on arrival the task is a
     * transition along one randomly chosen step of the gate.
     */
    inner class GateApproach(private val gate: WalkPlan) : ActorBehavior() {

		init {
			val targetXY = gate.resolvePoint(this@AnimalBehavior)
			startX = targetXY.data[0]
			startY = targetXY.data[1]
		}

		override fun buildTask(ixriTix: IxriTix): Script {
			return AnimalTransitionAction(animal, MathUtil.randomItem(gate.steps).index)
		}
	}

    inner class ExitBehavior : ActorScript("exit", actor) {


		override fun onEnter() {
            // Only direction 2 on a bench uses walkOutOfView; every other case defers startExit to
            // a callback.
            val isRightBench = direction == 2 && animalSpot == SpotType.BENCH

            if (isRightBench) {
                walkOutOfView()
            } else {

                enqueueCallback { startExit() }
            }

		}
        // for benches
        private fun walkOutOfView() {
            // Walks to the spot's exit x at the spot z, then heads 300 deeper. If the off-viewport
            // x at that depth is inside the viewport width, it goes to the intersection point;
            // otherwise it goes to the right edge and then off viewport. FinishBehavior closes the
            // queue.
            val distance = 300f
            val targetX = animalSpotLayout.getExitX(2)
            val targetZ = animalSpotLayout.z
            enqueueCommand(ModeCommand("walk"))
            enqueueCommand(GoCommand(Vector2(targetX, targetZ)))
            val viewX = actor.getXOffViewport(direction, targetZ)
            val viewRight = VillageMetrics.viewportWidth
            val nextTargetZ = animalSpotLayout.z + distance
            val nextViewX = actor.getXOffViewport(direction, nextTargetZ)
            if (nextViewX < viewRight) {
                val targetXY = GeometryUtils.intersectLines(
                    targetZ,
                    targetX,
                    viewRight,
                    nextTargetZ,
                    viewX,
                    nextViewX
                ) ?: throw IllegalStateException("these lines must intersect")
                val nextTargetX = targetXY.first
                val nextTargetZ = targetXY.second
                enqueueCommand(GoCommand(Vector2(nextTargetX, nextTargetZ)))
            } else {
                enqueueCommand(GoCommand(Vector2(viewRight, nextTargetZ)))
                enqueueCommand(GoCommand(Vector2(actor.getXOffViewport(direction, nextTargetZ), nextTargetZ)))
            }

            enqueueCommand(FinishBehavior())
        }
        // walks out through the viewport edge and disappears
        private fun startExit() {
            val walkDirection = DirectionUtil.sign(direction)
            val range = animalSpotLayout.xRange
            // viewX is the range end on the walking side: min for direction 1, max otherwise.
            val viewX = if (direction == 1) range.min else range.max
            var agentViewX: Float = actor.getXOffViewport(direction)
            val agentX = actor.worldX
            val agentZ = actor.worldZ

            // The run and the optional go to the range end are added only when the off-viewport
            // point lies beyond that range end in the walking direction.
            if ((agentViewX - viewX) * walkDirection > 0) {
                if (walkDirection * (viewX - agentX) > 0) {
                    insertCommand(GoCommand(Vector2(viewX, agentZ)))
                }
                insertCommand(ModeCommand("run"))
            }

            enqueueCallback {
                // Recomputed inside the callback because the actor has moved by then; z stays the
                // captured agentZ.
                agentViewX = actor.getXOffViewport(direction)
                insertCommand(GoCommand(Vector2(agentViewX, agentZ)))
            }

            enqueueCommand(GoneBehavior())
        }

        override fun rejectActivity(activity: String): ActivityResult {
            // Returns REJECT for every activity while exiting.
            return ActivityResult.REJECT
        }
    }

    inner class TurnAction(targetDirection: Int) : ActorCommand() {

        private val targetDirection: Int
        private var turnInPlace = false
        private val explanation: String
        private val turnAnimationName: String
            get() {
                if (turnInPlace) return "turn_in_place"
                return "turn"
            }

        init {
            this.targetDirection=targetDirection
            explanation = "turn(" + DirectionUtil.nameOf(targetDirection) + ")"
            // Accepts only directions 1 and 2.
            require (targetDirection in arrayOf(1,2))
        }

        override fun describe(): String {
            return explanation
        }


        override fun start() {
            actor.isVisible = true
            // Completes at once when already facing the target direction.
            if (targetDirection == direction) {
                complete ()
                return
            }
            var name = actor.defaultAnimation + "/" + turnAnimationName

            if (spineObject.state.hasAnimation(name)) {
                switchToWalk()
                name = actor.defaultAnimation + "/" + turnAnimationName
            }
            // Plays the turn clip once, without looping, on track 0; update waits for it.
            trackManager.playOnTrack(0, AnimParams(name, false))

        }

        override fun update(dt: Float) {
            // Applies a zero force each frame, damping motion during the turn.
            movementController.applyForceVector(Vector3(0F), 4f, dt)

            // Throws if track 0 has no entry.
            val track = checkNotNull(actor.trackEntries[0])

            if (track.isComplete()) {
                // After the clip ends, it flips direction, clears velocity and sets x velocity to
                // speed in the new direction divided by speedScale, additionally scaled by
                // walkScale in walk mode.
                direction = DirectionUtil.opposite(direction)
                val c = movementController.velocity
                c.data[0] = 0f
                c.data[1] = 0f
                c.data[2] = 0f
                movementController.velocity.data[0] = speed * DirectionUtil.sign(direction) / movementController.speedScale
                if (actor.defaultAnimation == "walk") movementController.velocity.data[0] *= actor.walkScale
                complete()
            }
        }

        fun setTurnInPlace(value: Boolean) {
            turnInPlace = value
        }
    }

	inner class ApproachFactory(viewX: Float) : ActorBehavior() {

		/**
		 * The approach starts at the given exit x and at the current depth.
		 */
		init {
			this.startX = viewX
			this.startY = actor.worldZ
		}

		override fun buildTask(ixriTix: IxriTix): Script {
			// 70% chance to exit; otherwise a one-off script turns the animal around and stops.
			if (RandomSource.nextFloat() < .7f) return ExitBehavior()
			return object : AnimalBehavior("turnAround", ixriTix) {
				override fun rejectActivity(activity: String): ActivityResult {
					return ActivityResult.PASS
				}

				override fun onEnter() {
					enqueueCommand(TurnAction(DirectionUtil.opposite(direction)))
					enqueueStop()
				}
			}
        }

	}

}
