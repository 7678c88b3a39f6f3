/*
 * Runs the actor's digging routine. On entry he either appears at once at a randomly chosen dig
 * spot or is queued to walk there with a shovel, and sometimes he first goes back inside for a
 * forgotten item. onExitCleanup then queues each next batch of commands: digging along a line,
 * turning back at its ends, sweating, finding a chest or digging one deep hole. Rain or elapsed
 * passing 180 sends him home instead. The inner command classes share the scene's position fields
 * and prop flags, and the deep-dig path shows, animates and fades a separate hole actor loaded in
 * onPreStart.
 */
package app.scene.grandpa

import app.ixritix.IxriTix
import app.action.ActorCommand
import app.action.DelayCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.StopMoveCommand
import app.action.WaitDoorBehavior
import kotlin.math.abs
import kotlin.math.sqrt
import util.DirectionUtil
import events.EventQueue
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import geom.Vector2

class GrandpaDiggingScene(actor: IxriTix) : GrandpaBase("grandpa_digging", actor), EventQueue.EventListener {
    /**
     * Set by a rain event. DigAction checks it to stop digging, and onExitCleanup checks it to
     * queue the trip home.
     */
    private var rainStarted: Boolean = false
    /**
     * Turned on when a deep hole finishes digging; from then on advance lowers the hole's alpha on
     * every call.
     */
    private var fading: Boolean = false
    /**
     * Either 36 or 20, picked in enter. Every homeward sequence first moves back to this node.
     */
    private var digNode: Int = 0
    /**
     * Created in onPreStart and disposed in removeItems; it is null before that, so each use goes
     * through ?.
     */
    private var holeActor: IxriTix? = null
    /**
     * These three flags mirror what is attached to the human, so the setters below attach or
     * detach only when the value actually changes.
     */
    private var leftShovelVisible: Boolean = false
    private var rightShovelVisible: Boolean = false
    private var chestVisible: Boolean = false
    /**
     * Names checked by findRotationAnim; a listed walk animation gets a rotation animation only
     * when offsetAnim is set.
     */
    private val digAnims = arrayOf(
        "diging/dig",
        "diging/dig_start2",
        "diging/dig_treasure",
        "diging/dig_finish2",
        "diging/rotation",
        "diging/dig_sweat",
        "diging/dig_hole",
        "diging/throw_out_oil",
        "diging/throw_out_shovel",
        "diging/throw_out_treasure",
        "diging/climb_out",
        "diging/climb_out_shovel",
        "diging/climb_out_treasure",
        "diging/hole_shovel",
        "diging/hole_treasure",
        "mini_scene/scratch_head",
        "mini_scene/forgot_something"
    )
    private val idleAnims = arrayOf("dig_hole", "idle", "oil_jet")
    /**
     * Fixed at 0 or 1 for the scene's lifetime. Value 1 sends every onExitCleanup that rain or
     * time does not cut short into the deep-hole path; value 0 leads to ordinary line digging.
     */
    private val actionIndex = random.nextInt(2)
    /**
     * Destination computed in enter, later overwritten by each DigAction with its own starting
     * position.
     */
    private var targetPos: Vector2 = Vector2(0f, 0f)
    /**
     * The x of this field marks where the current dig line began; onExitCleanup measures from it.
     */
    private var digPos: Vector2 = Vector2(0f, 0f)

    init {
        human.isHeadActive = true
        // Sends the actor's speed lookup through getDigSpeed, so the dig loop controls how fast he
        // moves.
        this.actor.speedFunction = { name, walkRange -> getDigSpeed(name, walkRange) }
    }

    // Moves the actor only during the shovel-push part of the dig cycle.
    private fun getDigSpeed(name: String, walkRange: Float): Float {
        // Throws if track 0 has no current entry, so this relies on an animation playing there.
        val current = checkNotNull(spineObject.state.getCurrent(0))
        // Fraction of the current loop: trackTime 3.3 with duration 2 gives 1.65 % 1 = 0.65, which
        // lies inside the push window below.
        val trackTime = current.trackTime / current.trackDuration % 1f
        // Animations other than the dig loop yield NaN rather than a speed.
        return when (name) {
            "diging/dig" -> if (trackTime in 0.59574467f..0.85106385f) actor.walkRange * 0.4f else 0f
            else -> Float.NaN
        }
    }

    override fun findRotationAnim(walkAnim: String, offsetAnim: Boolean): String? {
        return when {
            // Must come before the digAnims check, because both names are also in that list and
            // would otherwise get "rotation/0".
            walkAnim == "diging/dig" || walkAnim == "diging/dig_sweat" -> if (offsetAnim) "diging/rotation" else null
            digAnims.contains(walkAnim) -> if (offsetAnim) "rotation/0" else null
            else -> super.findRotationAnim(walkAnim, offsetAnim)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Leaving the shovel-in-hole animation, or entering the start, finish or throw-out
        // animations, uses no blend time.
        if (cur == "diging/hole_shovel") return 0f
        if (listOf(
                "diging/dig_start2",
                "diging/dig_finish2",
                "diging/throw_out_shovel",
                "diging/throw_out_treasure"
            ).contains(next)
        ) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun removeItems() {
        // Releases the hole actor, both props and the rain subscription before the base cleanup.
        holeActor?.dispose()
        human.detachItem("chest")
        human.detachItem("shovel")
        scriptQueue.unsubscribe(this)
        super.removeItems()
    }

    override fun enter() {
        var offset = Vector2(0f)
        digNode = listOf(36, 20).random()
        if (digNode == 20) {
            // With node 3 at x 100 and node 20 at x 300, the offset is 0.99 × 200 = 198, so the
            // target lands near x 498, beyond node 20 and away from node 3.
            offset = nodes.getNode(digNode).position.sub(nodes.getNode(3).position).scale(0.99f)
            targetPos = nodes.getNode(digNode).position.add(offset)
        } else {
            targetPos = nodes.getNode(digNode).position
        }
        // Flag 1 skips the walk: he is placed at the target immediately and, at node 20, faces
        // direction 2.
        if (hasFlag(1)) {
            teleportToPos(targetPos)
            if (digNode == 20) direction = 2
        } else {
            // One entry in five first walks out, plays forgot_something and goes back inside; only
            // then are the shovel shown and the second exit queued.
            if (random.nextInt(5) == 0) {
                addHomeOutSpawn()
                playForgetScene(digNode)
                enqueueCommand(SpadeAction(true))
                enqueueCommand(HomeOutAction())
            } else {
                enqueueCommand(SpadeAction(true))
                addHomeOutSpawn()
            }
            if (moodState.isTired && !human.hasItemInHand()) enqueueCommand(StretchAnimation())
            // Node 20 is reached through node 3 followed by an offset move, which matches the
            // target computed above.
            if (digNode == 20) {
                enqueueCommand(RouteToNodeAction(3))
                val moveAction = MoveAction(digNode, MoveAction.MoveMode.MOVE_OFFSET)
                moveAction.offset = offset
                enqueueCommand(moveAction)
            } else {
                enqueueCommand(RouteToNodeAction(digNode))
            }
            enqueueCommand(StopMoveCommand())
        }
        // The base enter runs after the queue is filled, and the rain subscription added here is
        // removed in removeItems.
        super.enter()
        scriptQueue.subscribe("rain", this)
    }

    private fun playForgetScene(i: Int) {
        if (moodState.isTired && !human.hasItemInHand()) enqueueCommand(StretchAnimation())
        // The node 20 approach stops at node 3; the other spot stops at node 34.
        if (i == 20) enqueueCommand(RouteToNodeAction(3)) else enqueueCommand(RouteToNodeAction(34))
        enqueueCommand(StopMoveCommand())
        enqueueCommand(PlayAnimAction("mini_scene/forgot_something"))
        enqueueCommand(RouteToNodeAction(2))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        // The pause ends the forgotten-item trip; SpadeAction and HomeOutAction queued by enter
        // then bring him back out.
        enqueueCommand(DelayCommand(1000))
    }

    override fun advance(l: Long) {
        super.advance(l)
        val spine = holeSpine()
        // Alpha drops by l / 9000 per call, so starting from 1 it reaches 0 once the l values add
        // up to 9000.
        if (fading && spine != null) spine.setAlpha(spine.getAlpha() - l.toFloat() / 1000.0f / 9.0f)
    }

    override fun onExitCleanup() {
        // True only while track 0 plays the plain dig loop, which is the state ordinary digging
        // leaves him in.
        val isDigAnim = setOf("diging/dig").contains(actor.trackNames[0])
        // Ending sequence: finish animation, shovel back in hand, return to the dig node, then go
        // inside and finish.
        if (rainStarted || elapsed > 180f) {
            enqueueCommand(PlayAnimAction("diging/dig_finish2"))
            enqueueCommand(SpadeAction(true))
            enqueueCommand(MoveAction(digNode, MoveAction.MoveMode.MOVE))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            return
        }
        // Digs a single deep hole whose outcome depth, 0 to 3, is random, then heads home.
        if (actionIndex != 0) {
            if (actionIndex == 1) {
                enqueueCommand(SpadeAction(false))
                enqueueCommand(PlayAnimAction("diging/dig_start2"))
                enqueueCommand(BeginLineAction())
                enqueueCommand(DigAction(10))
                enqueueCommand(DigDeepAction(random.nextInt(4)))
                enqueueCommand(MoveAction(digNode, MoveAction.MoveMode.MOVE))
                enqueueCommand(RouteToNodeAction(2))
                enqueueCommand(WaitDoorBehavior())
                enqueueCommand(homeInAction())
                enqueueCommand(FinishBehavior())
            }
        } else if (isDigAnim) {
            // While he is digging, one call in five finds treasure and ends the scene.
            if (random.nextInt(5) == 0) {
                enqueueCommand(TreasureAction())
                enqueueCommand(MoveAction(digNode, MoveAction.MoveMode.MOVE))
                enqueueCommand(RouteToNodeAction(2))
                enqueueCommand(WaitDoorBehavior())
                enqueueCommand(homeInAction())
                enqueueCommand(FinishBehavior())
            } else {
                // Higher energy lowers the chance of the sweat animation; energy 1 gives 0, 0
                // always sweats.
                val sweatChance = sqrt(1f - moodState.energy)
                // Energy 0.75 gives sqrt(0.25) = 0.5, so about half of these calls sweat.
                val isHeavyDigging = (random.nextFloat() < sweatChance)
                val dx = actor.worldX - digPos.data[0]
                // More than 125 past the line start he turns round and begins a new line: positive
                // dx turns to direction 1, negative dx to direction 2.
                if (dx > 0f && abs(dx) > 125f) {
                    if (isHeavyDigging) enqueueCommand(PlayAnimAction("diging/dig_sweat"))
                    enqueueCommand(TurnAction(1))
                    enqueueCommand(BeginLineAction())
                    enqueueCommand(DigAction(10))
                } else if (dx < 0f && abs(dx) > 125f) {
                    if (isHeavyDigging) enqueueCommand(PlayAnimAction("diging/dig_sweat"))
                    enqueueCommand(TurnAction(2))
                    enqueueCommand(BeginLineAction())
                    enqueueCommand(DigAction(10))
                } else {
                    // Within 125 of the line start he keeps digging for 140, split into 75 and 65
                    // around the sweat animation when it plays.
                    if (isHeavyDigging) {
                        enqueueCommand(DigAction(75))
                        enqueueCommand(PlayAnimAction("diging/dig_sweat"))
                        enqueueCommand(DigAction(65))
                    } else {
                        enqueueCommand(DigAction(140))
                    }
                }
            }
        } else {
            // Not yet in the dig loop, for example on first arrival: hide the carried shovel, play
            // the start animation and open the first line.
            enqueueCommand(SpadeAction(false))
            enqueueCommand(PlayAnimAction("diging/dig_start2"))
            enqueueCommand(BeginLineAction())
            enqueueCommand(DigAction(10))
        }
    }

    override fun onEvent(e: Any) {
        // Assumes every delivered event is an EventQueue.Event; any other type throws
        // ClassCastException.
        onRainEvent(e as EventQueue.Event)
    }

    fun onRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainStarted = true
            // Besides queueing run mode, the flag makes a running DigAction complete on its next
            // update.
            enqueueCommand(ModeCommand("run"))
        }
    }

    override fun onPreStart() {
        super.onPreStart()
        loadSkeleton("chest", "animation", 1f)
        loadSkeleton("shovel", "animation", 1f)
        // The hole skeleton starts on oil_jet at the actor's scale, facing direction 1;
        // DigDeepAction later re-aims and replays it.
        val hole = loadSkeleton("diging_add", "oil_jet", actor.scale)
        hole.direction = 1
        this.holeActor = hole
    }

    private fun holeSpine(): SpineObject? = holeActor?.spineObject

    // Spine events named "snd_<name>" play the matching sound file.
    private fun setTrackListener(track: SpineTrackEntry?) {
        track?.setListener { _, type, _, eventName ->
            if (type == 5 && eventName.startsWith("snd_")) {
                val soundName = eventName.substring(4)
                stateInfo.playSound("$soundName.ogg")
            }
        }
    }

    private fun setRightShovel(value: Boolean) {
        if (value == rightShovelVisible) return
        rightShovelVisible = value
        if (value) {
            // Slot 1, with the grip offset (-65, 55) rotated by -130 and a rotation of 130;
            // setLeftShovel uses the same values on slot 0.
            human.attachItem(1, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            // Both shovel setters detach the same item name, "shovel".
            human.detachItem("shovel")
        }
    }

    private fun setLeftShovel(value: Boolean) {
        if (value == leftShovelVisible) return
        leftShovelVisible = value
        if (value) {
            human.attachItem(0, 0, "shovel", null, 0f, 1f, Vector2(-65f, 55f).rotate(-130f), Vector2(0f), 0f, 130f)
        } else {
            human.detachItem("shovel")
        }
    }

    private fun setChest(value: Boolean) {
        if (value == chestVisible) return
        chestVisible = value
        if (value) {
            human.attachItem(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
        } else {
            human.detachItem("chest")
        }
    }

    inner class PlayAnimAction(private val animName: String) : ActorCommand() {
        private val label: String = "action($animName)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // Completion is left to waitTrackThen on track 0, which watches the one-shot animation
            // started in start.
            waitTrackThen(0, dt)
        }

        override fun start() {
            trackManager.play(0, animName, false)
        }
    }

    inner class SpadeAction(private val showShovel: Boolean) : ActorCommand() {
        private val label: String = "showSpade($showShovel)"

        override fun describe(): String = label

        override fun start() {
            // Toggles only the left-hand shovel. The command completes inside start, so it takes
            // no updates.
            setLeftShovel(showShovel)
            complete()
        }
    }

    inner class BeginLineAction : ActorCommand() {
        private val label: String = "beginLine"

        override fun describe(): String = label

        override fun start() {
            // Marks the start of a dig line; onExitCleanup compares the actor's x against it.
            digPos = worldPosition
            complete()
        }
    }

    inner class DigDeepAction(private val depth: Int) : ActorCommand() {
        private val label: String = "digDeep"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // Each update shows the hole and pins it to the actor's position, 4 above his y.
            holeActor?.setVisible(true)
            holeActor?.setWorldX(actor.worldX)
            holeActor?.setWorldY(actor.worldY + 4f)
            holeActor?.setWorldZ(actor.worldZ)
            // When the track finishes, onDigDone starts the fade and, for depth 2 or 3, puts the
            // chest or both shovels in his hands.
            waitTrackThen(0, dt) { onDigDone() }
        }

        override fun start() {
            val track = trackManager.play(0, "diging/dig_hole", false)
            setTrackListener(track)
            holeActor?.setDirection(actor.direction)
            holeSpine()?.setDefaultMix(0f)
            holeSpine()?.setAnimation(0, "dig_hole", false)
            // Depth selects what follows dig_hole's completion: 0 climbs out, 1 throws out oil and
            // jets oil from the hole, 2 throws out the chest, and 3 throws out a shovel.
            when (depth) {
                0 -> track?.runOnComplete { onClimbDone() }
                1 -> track?.runOnComplete { onOilDone() }
                2 -> track?.runOnComplete { onTreasureDone() }
                3 -> track?.runOnComplete { onShovelDone() }
            }
        }

        private fun onDigDone() {
            fading = true
            when (depth) {
                2 -> setChest(true)
                3 -> {
                    setLeftShovel(true)
                    setRightShovel(true)
                }
            }
        }

        private fun onClimbDone() {
            trackManager.play(0, "diging/climb_out", false)
            setLeftShovel(false)
        }

        private fun onOilDone() {
            trackManager.play(0, "diging/throw_out_oil", false)
            // The second play passes true as its fourth argument, as do the later follow-up plays
            // in these handlers.
            trackManager.play(0, "mini_scene/scratch_head", false, true)
            holeSpine()?.setAnimation(0, "oil_jet", false)
            setLeftShovel(false)
        }

        private fun onTreasureDone() {
            setTrackListener(trackManager.play(0, "diging/throw_out_treasure", false))
            trackManager.play(0, "diging/climb_out_treasure", false, true)
            trackManager.play(0, "diging/hole_treasure", false, true)
            setLeftShovel(false)
        }

        private fun onShovelDone() {
            setTrackListener(trackManager.play(0, "diging/throw_out_shovel", false))
            trackManager.play(0, "diging/climb_out_shovel", false, true)
            // Unlike the other outcomes, this one leaves the left shovel attached.
            setTrackListener(trackManager.play(0, "diging/hole_shovel", false, true))
        }
    }

    inner class DigAction(private val steps: Int) : ActorCommand() {
        private val label: String = "digs($steps)"

        override fun describe(): String = label

        override fun update(dt: Float) {
            val dir = DirectionUtil.sign(direction)
            val speed = actor.currentSpeed
            // The force lasts the controller's acceleration time while moving, and 6 while speed
            // is 0.
            val duration = if (speed > 0f) movementController.acceleration else 6f
            // Only x is pushed: currentSpeed times the direction sign.
            movementController.applyForce(Vector2(speed * dir, 0f), duration, dt)
            val lastDigPos = targetPos.data[0]
            val r = actor.worldX
            val dr = abs(r - lastDigPos)
            // DigAction(10) started at x 300 completes at x 290 or 310, or sooner on rain or when
            // elapsed passes 180.
            if (rainStarted || elapsed > 180f || dr >= steps) {
                complete()
            }
        }

        override fun start() {
            // Overwrites the target set in enter; it serves only as this step's start point from
            // here on.
            targetPos = worldPosition
            // Looping dig whose movement comes from getDigSpeed's push window.
            val track = trackManager.play(0, "diging/dig", true)
            setTrackListener(track)
        }
    }

    inner class TreasureAction : ActorCommand() {
        private val label: String = "treasure"

        override fun describe(): String = label

        override fun update(dt: Float) {
            // The chest is attached once the treasure animation's track is done.
            waitTrackThen(0, dt) { setChest(true) }
        }

        override fun start() {
            trackManager.play(0, "diging/dig_treasure", false)
        }
    }

    companion object
}
