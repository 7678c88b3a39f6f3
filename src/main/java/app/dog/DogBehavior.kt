/*
 * The shared base for the dog scripts, used by the subclasses in these files. It picks a bench
 * activity from the events waiting in scriptQueue, sets blend times between named animations, and
 * eases worldZ in onUpdate. Its inner commands act on the behavior's own trackManager,
 * movementController and actor, so each must be built from a live DogBehavior instance. Track 0
 * carries the body animations that Pet, Howl, PettingAnimation and TurnToRun wait on. WaitHead
 * works on track 2 and WaitTail on track 1.
 */
package app.dog

import app.action.ActorCommand
import app.character.ActorBehavior
import app.character.Character
import app.scene.grandpa.DogFetchScene
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import common.Config
import util.DirectionUtil
import events.EventQueue
import events.HumanEvents
import geom.Vector2
import geom.Vector3
import hashing.Hashing
import poses.AnimalAtLevel
import poses.AnimalBehavior
import poses.Pose
import spots.PoseType.SpotType
import time.Clock
import app.util.MathUtil
import kotlin.math.exp
import kotlin.math.min
import kotlin.random.Random

/**
 * Base behavior for the dog scripts; the actor passed in must be a DogActor, or the cast in
 * dogActor throws at construction.
 */
abstract class DogBehavior(actor: IxriTix) : AnimalBehavior("dog", actor) {
    val dogActor
            : DogActor = actor as DogActor
    /**
     * While this is positive, onUpdate counts it down in seconds and eases worldZ toward baseZ.
     */
    private var fadeTimer = 0f
    private var baseZ = 0f
    protected var offset2 = Vector2(0f)

    companion object {
        val sitIdle = Hashing.numberedNames("sit/idle_", 5, 1)
        val lieOnPaws = Hashing.numberedNames("lie/on_paws/idle_", 4, 1)
    }

    init {
        // This runs once per construction, so every dog script starts with an acceleration of 2.
        movementController.acceleration = 2f
    }

    /**
     * The safe cast gives null whenever grandpa's current script is not a DogFetchScene.
     */
    private fun fetchScene(): DogFetchScene? {
        return gameContext.grandpa.script as? DogFetchScene
    }

    /**
     * A listener for "music_play" takes priority over every human event and always yields
     * MusicBenchActivity.
     */
    private fun findBenchActivity(): AnimalAtLevel? {
        if (scriptQueue.contains("music_play")) {
            return MusicBenchActivity(this)
        }
        val activities = ArrayList<DogBenchActivity>()
        for (human in Character.getRegistry()) {
            val event = HumanEvents.eventOf(human)
            // A human qualifies when its event is queued and enough time has passed since
            // dogActor.timeMs, which InteractiveDogScript stamps in onActivate. The wait is drawn
            // again for each human, for example a draw of 40 needs a gap over 40000.
            if (scriptQueue.contains(event)
                && Clock.now() - dogActor.timeMs > Random.nextInt(10, 100) * 1000L
            ) {
                activities.add(DogBenchActivity(human, this))
            }
        }
        // The random pick chooses among every human that qualifies.
        if (activities.isNotEmpty()) {
            return MathUtil.randomItem(activities.toTypedArray())
        }
        // Null when no human qualifies, so createPlan gives no plan at the bench.
        return null
    }

    /**
     * The two jump animations play at factor 1 whatever the speed index; every other name defers
     * to the parent.
     */
    override fun getSpeedFactor(speedIndex: Int, name: String): Float {
        return when (name) {
            "jump/default", "jump/default_head_stick" -> 1f
            else -> super.getSpeedFactor(speedIndex, name)
        }
    }

    /**
     * The getter builds a new set on each read, made of the parent's names plus these dog
     * animations.
     */
    override val walkRunAnimations: Set<String> get() {
        return super.walkRunAnimations + arrayOf(
            "idle/sniffing",
            "sit/old/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "sit/start",
            "lie/sit_to_default",
            "idle/digs_active",
            "idle/digs",
            "sit/old/howls",
            "idle/be_friends",
            "sit/end",
            "scene/eat/sausage",
        ).toSet()
    }

    /**
     * Returns false for every pair of spot types.
     */
    override fun canTransition(from: SpotType, to: SpotType): Boolean {
        return false
    }

    /**
     * The checks run in order and the first match wins, so moving one can change results. For
     * example, "idle/seat" to "jump/default" gets 0.5 because it comes before the general idle
     * rule that gives 0.3. Any "entrance_script/" animation gets 0 before any rule on next is
     * checked.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur.startsWith("entrance_script/")) {
            return 0f
        }

        if (cur == "walk/stay" && next.startsWith("walk/turn")) {
            return 0.3f
        }

        if (cur == "walk/default" && next.startsWith("walk/turn")) {
            return 0.05f
        }

        if (cur == "run/default" && next == "run/turn") {
            return 0.1f
        }

        if (cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk") {
            return 0f
        }

        if (cur == "run/start" && next == "run/default") {
            return 0.2f
        }

        if (cur == "run/default" && next == "run/end") {
            return 0.25f
        }

        if (cur == "run/end" && next == "walk/stay") {
            return 0.25f
        }

        if (cur == "run/default" && next == "walk/default") {
            return 0.25f
        }

        if (cur == "walk/default" && next.startsWith("walk/stay")) {
            return 0.3f
        }

        if (cur == "walk/stay" && next.startsWith("walk/default")) {
            return 0.6f
        }

        if (cur == "idle/tracks/head_stick_up" && next == "walk/default") {
            return 0.1f
        }

        // This comes before the rule for next names starting with "idle/tracks/head_stick" (which
        // gives 0), so this exact pair gets 0.2.
        if (cur == "jump/default_head_stick" && next == "idle/tracks/head_stick") {
            return 0.2f
        }

        if (next == "jump/default_head_stick") {
            return 0.3f
        }

        if (next == "scene/eat/sausage") {
            return 0f
        }

        if (cur == "idle/seat" && next == "jump/default") {
            return 0.5f
        }

        if (cur.startsWith("idle/") && next == "jump/default") {
            return 0.3f
        }

        if (cur.startsWith("idle/") && next == "run/start") {
            return 0.3f
        }

        if (cur.startsWith("idle/") && next == "walk/default") {
            return 0.7f
        }

        if (cur == "jump/default" && next == "run/end") {
            return 0.2f
        }

        if (next.startsWith("walk/tracks/")) {
            return 0.35f
        }

        // The prefix also matches "idle/tracks/head_stick_up", so those get 0 before the 0.5 rule
        // below catches other "idle/tracks/head_" names.
        if (next.startsWith("idle/tracks/head_stick")) {
            return 0f
        }

        if (next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_")) {
            return 0.5f
        }

        // Pairs no rule matches fall back to the parent's time.
        return super.getTransitionTime(cur, next)
    }

    override fun onUpdate(deltaMs: Long) {
        super.onUpdate(deltaMs)

        // The frame time is turned into seconds and capped at 0.1, so a 500 ms frame counts as 0.1
        // s.
        val dt = min(deltaMs * 0.001f, 0.1f)
        // With dt at 0.1, each frame keeps exp(-0.3), about 0.74, of the gap between worldZ and
        // baseZ.
        if (fadeTimer > 0) {
            fadeTimer -= dt
            // exponential approach of worldZ to baseZ
            actor.worldZ = baseZ + (actor.worldZ - baseZ) * exp(-dt * 3f)
        }
    }

    /**
     * Read on every access, so changes to Config.timeSpeed apply at once.
     */
    override val speedScale: Float get() {
        return Config.timeSpeed
    }

    /**
     * Only the BENCH spot yields a plan; every other spot gives null.
     */
    override fun createPlan(): ActorBehavior? {
        if (animalSpot == SpotType.BENCH) {
            return findBenchActivity()
        }

        return null
    }

    /**
     * The plan for the spot the dog is at (see createPlan): the walk script walks to it and runs its
     * activity; grandpa's fetch scene checks it while it holds the stick.
     */
    fun currentBehavior(): ActorBehavior? = getAnimalPlan()

    /** Changes the dog's pose with its transition animations (see DogChangePoseAction). */
    fun setPose(pose: Pose) = assumePose(pose)

    /**
     * Asks track 0 for "walk/end" and then "sit/start". Each update then eases the dog toward a
     * point beside grandpa's fetch scene and defers to waitTrackThen on track 0.
     */
    inner class Pet : ActorCommand() {
        override fun describe(): String = label

        private val label = "pet"

        override fun start() {
            trackManager.playOnTrack(0, AnimParams("walk/end", false))
            trackManager.playOnTrack(0, AnimParams("sit/start", false, true))
        }

        override fun update(deltaSec: Float) {
            if (moveToPush(deltaSec)) {
                waitTrackThen(0, deltaSec)
            }
        }

        /**
         * The target lies -65 in x and +1 in y from the scene's worldPosition, a fresh vector on
         * each call, so the shift does not add up over the frames.
         */
        private fun moveToPush(deltaSec: Float): Boolean {
            // requireNotNull throws if grandpa's script is not a DogFetchScene, so Pet can only
            // run during that scene.
            val scene = requireNotNull(fetchScene())
            val worldPosition = scene.worldPosition
            val x = worldPosition.data[0]
            worldPosition.data[0] = x + -65f

            val y = worldPosition.data[1]
            worldPosition.data[1] = y + 1f

            // Each axis keeps exp(-2 * deltaSec) of its gap per frame; at 0.016 s that is about
            // 0.97. The scene's y feeds the dog's worldZ.
            actor.worldX = worldPosition.data[0] +
                    (actor.worldX - worldPosition.data[0]) * exp(-deltaSec * 2f)
            actor.worldZ = worldPosition.data[1] +
                    (actor.worldZ - worldPosition.data[1]) * exp(-deltaSec * 2f)
            // Always true, so update moves on to waiting for track 0 on every frame.
            return true
        }
    }

    /**
     * Sets canSwitch and completes inside start, so the command takes no frame of its own.
     */
    inner class AllowHead(private val allowed: Boolean) : ActorCommand() {
        private val label = "allowHead($allowed)"
        override fun describe(): String {
            return label
        }

        override fun start() {
            dogActor.canSwitch = allowed
            complete()
        }
    }

    inner class Howl(private val count: Int) : ActorCommand() {
        override fun describe(): String = label

        private val label = "howl"

        override fun start() {
            actor.isVisible = true
            // Zeroes the velocity vector's three components in place, so the dog stands still
            // while howling.
            val movement = movementController.velocity
            movement.data[0] = 0f
            movement.data[1] = 0f
            movement.data[2] = 0f

            // A count of 0 becomes one howl; a negative count makes repeat run zero times.
            var countLocal = 1
            if (count != 0) {
                countLocal = count
            }
            // All repetitions are queued within one start call, so each play on track 0 runs back
            // to back rather than spread over time.
            repeat(countLocal) {
                stateInfo.playVillageSound(
                    "village_dog_howl"
                )

                trackManager.play(0, "sit/old/howls", false, true)
                // Each repetition posts a "dog_bark" event whose source is this DogBehavior.
                val event = EventQueue.Event("dog_bark", this@DogBehavior)
                scriptQueue.post(event)
            }
        }

        override fun update(deltaSec: Float) {
            waitTrackThen(0, deltaSec)
        }
    }

    inner class WaitHead : ActorCommand() {
        override fun describe(): String {
            return label
        }

        private val label = "waitHead"

        override fun update(deltaSec: Float) {
            // When track 2 finishes, the extra block stops it with a fade of 0.
            waitTrackThen(2, deltaSec) {
                trackManager.stop(2, 0.0f)
            }
        }

        override fun start() {
            val entry = actor.trackEntries[2]
            // An unfinished head animation is sped up threefold and the command stays open until
            // update sees track 2 end.
            if (entry != null && !entry.isComplete) {
                entry.timeScale = 3.0f
                return
            }
            // With no entry, or with a finished one, track 2 is stopped with a 0.3 fade and the
            // command ends within start.
            this@DogBehavior.trackManager
                .stop(2, 0.3f)
            complete()
        }
    }

    inner class WaitTail : ActorCommand() {

        private var duration = 0

        override fun describe(): String {
            return label
        }

        private val label = "waitTail"

        override fun start() {
            // A 300 ms budget; the stop below uses the same value as a 0.3 s fade.
            duration = 300
            trackManager.stop(1, duration * 0.001f)
        }

        private fun isTailDone(
            dt: Float
        ): Boolean
        {
            // Each frame takes at most 50 ms off the budget, so the wait lasts at least six
            // frames. At 16 ms frames it takes 19 calls (18 × 16 = 288, then 304 ≥ 300); toInt
            // truncates, so 0.0166 s counts as 16.
            val step = Math.min(50, (dt * 1000f).toInt())
            duration -= step
            return duration <= 0
        }

        override fun update(dt: Float) {
            moveUntil(dt,
                {
                    isTailDone(dt)
                }
            )
        }
    }

    inner class PettingAnimation(private val animationName: String) : ActorCommand() {
        private val label = "action"

        override fun start() {
            // Only the two lie-petting animations clear every track before playing; the label is
            // "action" for any name.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                trackManager.clearTracks()
            }
            actor.isVisible = true
            trackManager.play(0, animationName, false)
        }

        override fun update(deltaSec: Float) {
            waitTrackThen(0, deltaSec)
        }

        override fun describe(): String {
            return label
        }
    }

    inner class TurnToRun constructor(private val targetSide: Int) : ActorCommand() {
        override fun describe(): String {
            return label
        }

        private val label = "turn2run"

        override fun start() {
            // Integer division maps sign -1 to side 0, and sign 0 or 1 to sides 0 and 1. When that
            // already equals targetSide, the command ends without switching to run.
            if (targetSide == (DirectionUtil.sign(direction) + 1) / 2) {
                return complete()
            }
            switchToRun()
            trackManager.playOnTrack(
                0,
                AnimParams("run/turn", false)
            )
        }

        override fun update(deltaSec: Float) {
            val entry = actor.trackEntries[0]
            if (entry == null || entry.isComplete) {
                // Once track 0 is empty or its turn is complete, the direction is flipped.
                // Velocity is then set along x only, at a quarter of speed; for example, speed 200
                // with sign -1 gives -50.
                direction = DirectionUtil.opposite(direction)
                val worldVelSign = DirectionUtil.sign(direction)
                movementController.velocity =
                    Vector3(
                        0.25f * speed * worldVelSign,
                        0f, 0f
                    )
                complete()
            }
        }
    }
}
