/*
 * Runs a grandpa workout scene. onInit picks a start spot and an outfit from season, workoutType
 * and random draws, places the actor there or routes it there, and queues an exercise routine
 * followed by the route home. Each routine is built up front as a flat queue of turns, clips and
 * custom actions, with its order and repeat counts drawn when it is built. The moonwalk pair
 * shares moveTarget and trackMoonwalk, and the wheel relies on the speedFunction set in init to
 * move the actor during its clips. season must be set before onInit for the autumn path to be
 * taken.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix
import kotlin.math.abs
import kotlin.random.Random
import app.util.MathUtil
import geom.Vector2
import outfit.Outfit.Headwear
import util.DirectionUtil
import platform.Platform
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script

class WorkoutScene(actor: IxriTix, private val workoutType: Int) : GrandpaBase("grandpa_workout", actor) {

    /**
     * Every clip listed here uses "rotation/0" as its rotation clip in findRotationAnim.
     */
    private val poseAnims = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation",
    )

    /**
     * The moonwalk start point, recorded by MoonwalkRightAction and read by the update of both
     * moonwalk actions.
     */
    private var moveTarget = Vector2()
    /**
     * Assigned in each moonwalk start and read in update, so update must not run before start.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * Only "autumn" changes behavior; null or any other value takes the normal path.
     */
    var season: String? = null


    init {
        // Maps a clip name and f to a speed. wheel_idle moves at twice walkRange and wheel_start
        // at half of it. wheel_finish moves at twice walkRange while f is below 0.6 and at 0 after
        // that, so f 0.7 gives 0. Any other clip returns NaN.
        this.actor.speedFunction = { name, f ->
            when (name) {
                "fitness/wheel/wheel_idle" -> this.actor.walkRange * 2f
                "fitness/wheel/wheel_start" -> this.actor.walkRange * .5f
                "fitness/wheel/wheel_finish" -> {
                    val k = .6f
                    if (f < k) this.actor.walkRange * 2f else 0f
                }

                else -> Float.NaN
            }
        }
    }


    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        if (poseAnims.contains(walkAnim)) {
            return "rotation/0"
        }
        return super.findRotationAnim(walkAnim, z)
    }

    override fun allowsFlip(baseAnim: String): Boolean {
        // The lotos clips may not be flipped; every other clip goes to the base rule.
        if (listOf(
                "fitness/lotos_face_finish",
                "fitness/lotos_position_start",
                "fitness/lotos_position_idle",
                "fitness/lotos_position_finish",
                "fitness/lotos_face_start",
                "fitness/lotos_face_idle",
                "fitness/lotos_face_idle_levetation"
            ).contains(baseAnim)
        ) {
            return false
        }
        return super.allowsFlip(baseAnim)
    }

    override fun onInit() {
        var nodeIndex = 0
        var offset = Vector2(0f)
        // With flag 1 the actor is placed at the spot at once instead of spawning at home and
        // routing there.
        val relocate = hasFlag(1)
        val sportFree = workoutType == 2
                && random.nextInt(2) == 0

        // In autumn the offset is a quarter of node 0 minus node 2, with its first component
        // zeroed: a difference of (40, -20) gives (0, -5). Otherwise sportFree uses node 8, and a
        // coin flip picks either node 9 or node 0 with 0.2 to 0.5 of that difference; nextFloat
        // 0.5 gives 0.35.
        if (season == "autumn") {
            offset = (nodes.getNode(0).position - nodes.getNode(2).position)
            offset *= 0.25f
            offset.data.set(0, 0f)
            nodeIndex = 0
        } else if (sportFree) {
            nodeIndex = 8
        } else if (random.nextInt(2) == 0) {
            nodeIndex = 9
        } else {
            offset = (nodes.getNode(0).position - nodes.getNode(2).position)
            offset *= (0.2f + random.nextFloat() * 0.3f)
            nodeIndex = 0
        }

        // Autumn always uses "naked_flowers"; otherwise the headwear picks a random bare skin,
        // "sport" or "sport2".
        grandpa.setOutfit(
            if (season == "autumn") "naked_flowers"
            else when (moodState.headwear()) {
                Headwear.NAKED -> GrandpaBase.bareSkins.random(Random)
                Headwear.HEADBAND -> "sport"
                Headwear.WINTER_HAT -> "sport2"
            }
        )
        if (relocate) {
            placeAtNodeWithOffset(nodeIndex, offset.copy())
        } else {
            addHomeOutSpawn()
            if (moodState.isTired && !human.hasItemInHand()) {
                enqueueCommand(StretchAnimation())
            }
            enqueueCommand(RouteToNodeAction(nodeIndex, offset.copy()))
        }
        // Autumn queues only the slope exercise and returns here, so none of the route-home
        // commands below are queued on that path.
        if (season == "autumn") {
            addSlopeExercise()
            return
        }
        // Any other workoutType queues no exercise and goes straight to the route home.
        when (workoutType) {
            0 -> addBasicWorkout()
            1 -> addRandomWorkout()
            2 -> addLotosRoutine()
        }
        enqueueCommand(RouteToNodeAction(2))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        enqueueCommand(FinishBehavior())
    }

    /**
     * Queues both lotos sequences in a random order, since take(2) of two shuffled indices keeps
     * both. Each sequence is a start clip, then 4 or 5 idle clips, because the upper bound of
     * nextInt is excluded, then a finish clip. The face sequence adds one more idle before its
     * finish, the levitation variant for draws 0 to 7 of 10, which is 80%.
     */
    private fun addLotosRoutine() {
        val ran = Random(Platform.getRandomSeed())

        for (i in (0..1).shuffled().take(2)) {
            when (i) {

                0 -> {
                    enqueueCommand(PlayAnimationAction("fitness/lotos_position_start"))
                    var n = ran.nextInt(4, 6)
                    for (j in 0..<n) {
                        enqueueCommand(PlayAnimationAction("fitness/lotos_position_idle", true))
                    }
                    enqueueCommand(PlayAnimationAction("fitness/lotos_position_finish", true))
                }

                1 -> {
                    enqueueCommand(PlayAnimationAction("fitness/lotos_face_start"))
                    var n = ran.nextInt(4, 6)
                    for (j in 0..<n) {
                        enqueueCommand(PlayAnimationAction("fitness/lotos_face_idle", true))
                    }
                    var p = ran.nextInt(10)
                    if (p < 8) {
                        enqueueCommand(PlayAnimationAction("fitness/lotos_face_idle_levetation", true))
                    } else {
                        enqueueCommand(PlayAnimationAction("fitness/lotos_face_idle", true))
                    }
                    enqueueCommand(PlayAnimationAction("fitness/lotos_face_finish", true))
                }
            }
        }

    }

    /**
     * Queues all four workouts in shuffled order, each after a turn to a random direction. From
     * the second workout on, each has a 60% chance (nextFloat above 0.4) of a sweat clip, and the
     * breath clip closes the set.
     */
    private fun addBasicWorkout() {
        for ((i, exercise) in (0..3).shuffled().withIndex()) {
            when (exercise) {
                0 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/workout_1"))
                }

                1 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/workout_2"))
                }

                2 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/workout_3"))
                }

                3 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/workout_4"))
                }
            }
            if (i >= 1) {
                if (random.nextFloat() > .4f) {
                    enqueueCommand(PlayAnimationAction("mini_scene/sweat"))
                }
            }
        }
        enqueueCommand(PlayAnimationAction("fitness/breath_after_workout", true))
    }

    /**
     * The autumn routine is a wheel with zero idle spins, that is only its start and finish clips,
     * followed by slopes.
     */
    private fun addSlopeExercise() {
        enqueueCommand(WheelAction(0))
        enqueueCommand(PlayAnimationAction("fitness/slopes"))
    }

    /**
     * Takes a Script so that it can be queued by reference through enqueueCallback; it switches
     * inertia on at that point in the queue, and disableInertia switches it off the same way.
     */
    private fun enableInertia(script: Script) {
        movementController.inertiaMode = IxriTix.InertiaMode.INERTIA
    }

    private fun disableInertia(script: Script) {
        movementController.inertiaMode = IxriTix.InertiaMode.NO_INERTIA
    }

    /**
     * Queues all seven exercises in shuffled order. Repeat counts come from ran with excluded
     * upper bounds: 3 to 6 presses, 2 to 5 plank idles, and 1 or 2 wheel spins per side. From the
     * second exercise on, a sweat clip follows with a 60% chance, and the breath clip closes the
     * set.
     */
    private fun addRandomWorkout() {
        var ran = Random(Platform.getRandomSeed())
        for ((i, exercise) in (0..6).shuffled().withIndex()) {
            when (exercise) {
                0 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/press_start"))
                    var n = ran.nextInt(3, 7)
                    for (j in 0..<n) {
                        enqueueCommand(PlayAnimationAction("fitness/press_anmation", true))
                    }
                    enqueueCommand(PlayAnimationAction("fitness/press_finish", true))
                }

                1 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/workout_plank_start"))
                    var n = ran.nextInt(2, 6)
                    for (j in 0..<n) {
                        enqueueCommand(PlayAnimationAction("fitness/workout_plank_idle", true))
                    }
                    enqueueCommand(PlayAnimationAction("fitness/workout_plank_finish", true))
                }

                2 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/slopes"))
                }

                // Inertia is switched on before both wheels and off after them. Between the two
                // callbacks are a turn to 2 with a wheel and then a turn to 1 with a wheel of the
                // same spin count.
                3 -> {
                    val n = ran.nextInt(1, 3)
                    enqueueCallback(::enableInertia)
                    enqueueCommand(TurnAction(2))
                    enqueueCommand(WheelAction(n))
                    enqueueCommand(TurnAction(1))
                    enqueueCommand(WheelAction(n))
                    enqueueCallback(::disableInertia)
                }

                4 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/sit_up1"))
                }

                // The right moonwalk records the start point that the left moonwalk returns to, so
                // the order of the two must stay as it is.
                5 -> {
                    enqueueCommand(TurnAction(1))
                    enqueueCommand(MoonwalkRightAction())
                    enqueueCommand(MoonwalkLeftAction())
                }

                6 -> {
                    enqueueCommand(TurnAction(DirectionUtil.randomDirection()))
                    enqueueCommand(PlayAnimationAction("fitness/headstand"))
                }
            }
            if (i >= 1) {
                if (ran.nextFloat() > 0.4f) {
                    enqueueCommand(PlayAnimationAction("mini_scene/sweat"))
                }
            }
        }
        enqueueCommand(PlayAnimationAction("fitness/breath_after_workout", true))
    }

    inner class MoonwalkLeftAction() : ActorCommand() {

        private val name = "moonwalkL"
        override fun describe(): String {
            return name
        }

        /**
         * The moon walk clip is queued behind whatever is already on track 0, followed by
         * rotation/0. When the rotation clip completes, direction becomes 1 and the action
         * completes.
         */
        override fun start() {
            // Kept so that update can read the progress of this clip; it stays valid until the
            // next moonwalk start replaces it.
            trackMoonwalk = checkNotNull(trackManager.queue(0, "fitness/moon_walk", false, true))
            trackManager.queue(
                0, "rotation/0", false, true
            )?.runOnComplete {
                direction = 1
                complete()
            }
        }

        /**
         * p1 is moveTarget plus (70, 0), and x goes from p1 back to p0 as the clip plays. k is
         * elapsed time over total clip time, clamped to 0..1: time 1 with 3 remaining gives k 0.25
         * and x at p0 + 52.5.
         */
        override fun update(f: Float) {
            var p0 = moveTarget
            var p1 = p0.add(Vector2(70f, 0f))
            val time = trackMoonwalk.getTrackTime()
            val k = (MathUtil.clamp(time / (time + trackMoonwalk.getTrackRemainingTime()), 0f, 1f))
            actor.setWorldX(p1.data[0] + k * (p0.data[0] - p1.data[0]));
        }

    }

    inner class MoonwalkRightAction() : ActorCommand() {

        private val name = "moonwalkR"
        override fun describe(): String {
            return name
        }

        /**
         * Records the current position as moveTarget, plays the moon walk at once and queues
         * rotation/0. When the rotation clip completes, direction becomes 2 and the action
         * completes.
         */
        override fun start() {
            moveTarget = worldPosition
            trackMoonwalk = checkNotNull(trackManager.play(0, "fitness/moon_walk", false))
            trackManager.queue(
                0, "rotation/0", false, true
            )?.runOnComplete {
                direction = 2
                complete()
            }
            // Velocity is cleared so nothing else moves the actor while update sets world x
            // directly.
            movementController.velocity.set(Vector2(0f))
        }

        /**
         * Uses the same progress fraction as the left action but runs from p0 toward p1, so k 0.25
         * puts x at p0 + 17.5.
         */
        override fun update(f: Float) {
            var p0 = moveTarget
            var p1 = p0.add(Vector2(70f, 0f))
            val time = trackMoonwalk.getTrackTime()
            val k = (MathUtil.clamp(time / (time + trackMoonwalk.getTrackRemainingTime()), 0f, 1f))
            actor.setWorldX(p0.data[0] + k * (p1.data[0] - p0.data[0]));
        }

    }


    /**
     * Plays wheel_start, then abs(spinCount) wheel_idle clips, then wheel_finish on track 0. A
     * count of 0 queues no idle clip. The actor's motion during these clips comes from the
     * speedFunction set in init.
     */
    inner class WheelAction(private val spinCount: Int) : ActorCommand() {
        private val label = "wheel(" + spinCount + ")"
        override fun describe(): String {
            return label
        }

        override fun start() {
            // Inertia is set and velocity cleared before the first wheel clip starts.
            movementController.inertiaMode = IxriTix.InertiaMode.INERTIA
            movementController.velocity.set(Vector2(0f))
            trackManager.play(0, "fitness/wheel/wheel_start", false)
            var n = abs(spinCount)
            for (i in 1..n) {
                trackManager.queue(0, "fitness/wheel/wheel_idle", false, true)
            }
            trackManager.queue(0, "fitness/wheel/wheel_finish", false, true)
        }

        override fun update(f: Float) {
            waitTrackThen(0, f)
        }
    }

    companion object
}
