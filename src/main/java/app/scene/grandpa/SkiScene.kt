/*
 * Runs grandpa's skiing pass across the view on a five-node route subset. The actor enters at one
 * screen edge and heads for the far end of the route via RouteToNodeSki, with a fixed velocity set
 * from the current ski animation. Animations chain randomly through completion callbacks, while
 * speedFunction grants forward speed only inside certain frame windows. Script-queue events switch
 * to a slow walk near the road and end that slow walk once the tractor disappears. onExitCleanup
 * leaves by an edge again and restores the default route nodes.
 */
package app.scene.grandpa

import app.action.FinishBehavior
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.ixritix.IxriTix
import geom.Vector2
import rs.core.log
import events.EventQueue.Event
import events.EventQueue.EventListener
import util.DirectionUtil

class SkiScene(actor: IxriTix): GrandpaBase("grandpa_ski", actor), EventListener {
    /**
     * Set by beware_road and cleared only by a tractor's disappear event. It halves ski/walk speed
     * (5 to 2.5) and changes getDistanceOffset.
     */
    private var nearRoad = false
    /**
     * "run_through" uses no outfit, always enters from the left edge, and plays only push2.
     */
    var mode: String? = null
    private var currentAnim: String = "ski/push2"
    private val animNames = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    init {
        movementController.inertiaMode = IxriTix.InertiaMode.INERTIA
        movementController.damping = 0.5f
        nodes = this.gameContext.routes().select(listOf(24, 5, 1, 21, 22))
        movementController.autoUpdate = false

        // Ski animations move only within the given frame ranges (30 fps)
        this.actor.speedFunction = speedFunction@{ name, n ->
            val spineObject = this@SkiScene.spineObject
            // Track 0 must be playing here, or checkNotNull throws IllegalStateException.
            val current = checkNotNull(spineObject.state.getCurrent(0))
            val trackTime = current.trackTime
            when (name) {
                "ski/walk2" -> {
                    val anim = 4..14
                    val times = anim.first / 30f..anim.last / 30f
                    if (!times.contains(trackTime)) {
                        if (!(33 / 30f..44 / 30f).contains(trackTime)) {
                            return@speedFunction 0f
                        }
                    }
                    8f
                }
                "ski/push2" -> {
                    val anim = 4..13
                    val times = anim.first / 30f..anim.last / 30f
                    if (!times.contains(trackTime)) {
                        if (!(48 / 30f..60 / 30f).contains(trackTime)) {
                            return@speedFunction 0f
                        }
                    }
                    12f
                }
                "ski/walk" -> {
                    val anim = 10..21
                    val times = anim.first / 30f..anim.last / 30f
                    if (!times.contains(trackTime)) {
                        if (!(32 / 30f..46 / 30f).contains(trackTime)) {
                            return@speedFunction 0f
                        }
                    }
                    if (this@SkiScene.nearRoad) 2.5f else 5f
                }
                else -> Float.NaN
            }
        }
    }

    class MoveSkiAction(dst: Int, type: MoveAction.MoveMode): MoveAction(dst, type) {
        /**
         * The move starts from wherever the actor currently stands and makes it visible.
         */
        override fun startMove(nodeToAdd: Int): Boolean {
            owner.actor.isVisible = true
            this.startPosition = Vector2(owner.actor.worldX, owner.actor.worldZ)
            return true
        }

        override fun describe(): String {
            return "moveSki(dst=" + destination + ", " + moveType + ")"
        }
    }

    class RouteToNodeSki(dst: Int, offset: Vector2): RouteToNodeAction(dst, offset, true) {
        private val description = "routeToNodeSki($dst, $offset)"
        override fun describe(): String = this.description
        override fun createRouteNode(dst: Int, type: MoveAction.MoveMode): MoveAction = MoveSkiAction(dst, type)
    }

    /**
     * The edge is a global screen x. Each of the five passes projects the current position onto
     * the route to set worldZ, then reapplies the edge's local x. Example: with width 800, edge
     * 800 is past the midpoint 400, so the actor steps 45 further right and routes to 50 beyond
     * the leftmost node. Edge 0 mirrors this.
     */
    private fun walkToEdge(edge: Float) {
        val startGlobal = Vector2(edge, 0f)
        val gotoRight = edge > landscapeView.viewport().bounds.width * 0.5f
        for (i in 0..4) {
            val actorPos = Vector2(this.actor.worldX, this.actor.worldZ)
            val projected = this.nodes.project(actorPos)
            val y = projected.data[1]
            this.actor.worldZ = y
            val localPos = this.container.globalToLocal(startGlobal)
            this.actor.screenX = localPos.data[0]
        }
        if (gotoRight) {
            this.actor.worldX += 45f
            this.direction = 1
            this.enqueueCommand(RouteToNodeSki(this.nodes.leftmostNode(), Vector2(-50f, 0f)))
        } else {
            this.actor.worldX -= 45f
            this.direction = 2
            this.enqueueCommand(RouteToNodeSki(this.nodes.rightmostNode(), Vector2(50f, 0f)))
        }
        this.applySpeed()
    }

    /**
     * vx is the direction's sign times 0.4, giving ±4.8 for push2, ±3.2 for walk2 and ±2 for walk.
     * The z velocity is zeroed. nearRoad does not change this value.
     */
    private fun applySpeed() {
        val dir = DirectionUtil.sign(this.direction)
        val k = 0.8f
        val vx = dir * k * 0.5f
        this.movementController.velocity.data[2] = 0f
        this.movementController.velocity.data[0] = when (this.currentAnim) {
            "ski/push2" -> vx * 12f
            "ski/walk2" -> vx * 8f
            "ski/walk" -> vx * 5f
            else -> 0f
        }
    }

    private fun chooseNextAnim() {
        // nextInt(2) gives 0 or 1 loops, and playAnimation issues exactly one push2 play for
        // either.
        if (this.mode == "run_through") {
            this.currentAnim = "ski/push2"
            this.playAnimation("ski/push2", this.random.nextInt(2))
            return
        }
        val index = this.random.nextInt(this.animNames.size)
        this.currentAnim = this.animNames[index]
        // nextInt(2, 5) gives 2 to 4 plays of the chosen animation.
        var loops = this.random.nextInt(2, 5)
        this.playAnimation(this.currentAnim, loops)
    }

    private fun playAnimation(animName: String, loops: Int) {
        this.currentAnim = animName
        // For loops = 3 this issues three plays, and only the last carries the completion hook.
        // That hook picks the next animation while the scene is running, so the chain never ends
        // by itself.
        for (i in 0..<loops - 1) {
            this.trackManager.play(0, animName, false, i > 0)
        }
        this.trackManager.play(0, animName, false, true)?.runOnComplete {
            if (this.isRunning) {
                chooseNextAnim()
            }
        }
    }

    override fun getDistanceOffset(): Float {
        val current = this.spineObject.state.getCurrent(0) ?: return 0f
        val animName = current.animationName
        val time = current.trackTime
        if (animName != "ski/walk") {
            return super.getDistanceOffset()
        }
        // Example: worldPosition z 120 with projected z 100. Near the road this gives (120 − 100 −
        // 20) × −0.1 = 0. Otherwise d = 2, giving −3 in frames 10–21, −1 in frames 32–43, and −2
        // elsewhere.
        val target = this.nodes.project(this.worldPosition)
        if (this.nearRoad) {
            return (this.worldPosition.data[1] - target.data[1] - 20f) * -0.1f
        }
        val d = (this.worldPosition.data[1] - target.data[1]) * 0.1f
        if ((10 / 30f..21 / 30f).contains(time)) {
            return -d - 1f
        }
        if ((32 / 30f..43 / 30f).contains(time)) {
            return -d + 1f
        }
        return -d
    }

    override fun onStart() {
        super.onStart()
        this.chooseNextAnim()
        this.applySpeed()
    }

    fun handleEvent(event: events.EventQueue.Event) {
        if (this.debugLogging) log("===" + this.actor.name + ".onEvent(" + event.name + ")")
        when (event.name) {
            "disappear" -> {
                if (checkNotNull(event.script).actor.name == "tractor")
                    nearRoad = false
            }
            "beware_road" -> {
                this.nearRoad = true
                // The current track-0 entry's listener is dropped before four ski/walk plays
                // begin.
                this.actor.trackEntries[0]?.removeListener()
                this.playAnimation("ski/walk", 4)
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        this.scriptQueue.unsubscribe(this)
    }

    override fun onEvent(event: Any) {
        handleEvent(event as events.EventQueue.Event)
    }

    override fun onEnter() {
        // run_through passes a null outfit; the other mode uses sport2.
        this.grandpa.setOutfit(if (this.mode == "run_through") null else "sport2")
        this.stopMovement()

        if (this.mode == "run_through") {
            this.walkToEdge(0f)
            this.enqueueCommand(FinishBehavior())
        } else {
            // The entry edge is chosen at random: left edge or right edge.
            when (this.random.nextInt(2)) {
                0 -> this.walkToEdge(0f)
                1 -> {
                    this.walkToEdge(this.landscapeView.viewport().bounds.width)
                }
            }
        }
        // Both subscriptions are removed together in onDispose.
        this.scriptQueue.subscribe("beware_road", this)
        this.scriptQueue.subscribe("disappear", this)
    }

    override fun onExitCleanup() {
        // The scene leaves by the right edge when worldX is positive, otherwise by the left.
        if (this.actor.worldX > 0f) {
            this.walkToEdge(this.landscapeView.viewport().bounds.width)
        } else {
            this.walkToEdge(0f)
        }
        // Restores the default route nodes before leaving, so the ski subset does not outlive the
        // scene; the way out above was placed and aimed on the ski track.
        nodes = this.gameContext.routes().select(this.gameContext.defaultNodeIds());
        this.enqueueCommand(FinishBehavior())
    }
}
