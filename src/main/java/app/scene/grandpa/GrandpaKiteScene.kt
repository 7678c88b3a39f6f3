/*
 * Runs a grandpa character's kite scene. It builds a kite quad and three rope paths as child
 * actors, then drives them through queued commands. doStart queues commands that end with
 * UnrollState, which creates physics rope shapes and grows their joint lengths from 0 to full over
 * 5 seconds. RollUpState shrinks the joints again, removes the shapes and eases the kite back to
 * the hand bone. doTick branches on shapesCreated: while the shapes exist it sets wind, pins the
 * rope start to the hand and applies a righting torque; otherwise it holds the kite on the
 * "center_obj" bone. Both states share the rollProgress and joints fields with the tick.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.behavior.ScriptHuman
import app.ixritix.IxriTix
import app.color.ColorTransform
import app.util.MathUtil
import geom.Vector2
import physics.PhysicsEngine
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import util.DirectionUtil
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.sign

class GrandpaKiteScene : GrandpaBase {
    constructor(actor: IxriTix) : super("grandpa_kite", actor)

    /**
     * Makes the kite visible and completes inside start, so it needs no update ticks.
     */
    inner class ShowKiteState : ActorCommand() {
        private val name = "showKite"
        override fun describe(): String = name
        override fun start() {
            this@GrandpaKiteScene.kiteActor.setVisible(true)
            complete()
        }
    }

    /**
     * Creates the physics shapes and lengthens their joints linearly over 5 seconds of accumulated
     * dt.
     */
    inner class UnrollState : ActorCommand() {
        private val name = "unroll"

        override fun describe(): String = name

        override fun start() {
            rollProgress = 0f
            this@GrandpaKiteScene.addPhysicsShapes()
            // Starts the new joints at factor 0, so the ropes begin fully collapsed and lengthen
            // from there.
            this@GrandpaKiteScene.applyJointLengthFactor(0f)
            this@GrandpaKiteScene.trackManager.play(0, "stand", true)
        }

        override fun update(dt: Float) {
            rollProgress += dt
            // Clamped progress, for example 2.5 s of rollProgress gives f = 0.5, and anything past
            // 5 s stays at 1.
            var f = rollProgress / 5f
            if (f < 0f) f = 0f
            if (f > 1f) f = 1f
            this@GrandpaKiteScene.applyJointLengthFactor(f)
            // Computed before moveUntil, so its predicate only reads this frame's value and is
            // true from 5 s on.
            val shouldEnd = rollProgress >= 5f
            moveUntil(dt) { shouldEnd }
        }
    }

    /**
     * Mirrors UnrollState: the joint factor runs from 1 down to 0, then the shapes are removed and
     * the kite is eased to the hand.
     */
    inner class RollUpState : ActorCommand() {
        private val name = "rollUp"

        override fun describe(): String = name

        override fun start() {
            rollProgress = 0f
            this@GrandpaKiteScene.trackManager.play(0, "stand", true)

        }

        override fun update(dt: Float) {
            rollProgress += dt
            // Falling factor, for example rollProgress 1 s gives 0.8, and 5 s or more gives 0.
            var f = 1f - rollProgress / 5f
            if (f < 0f) f = 0f
            if (f > 1f) f = 1f
            this@GrandpaKiteScene.applyJointLengthFactor(f)
            // removeShapes clears shapesCreated, so this runs once, and the easing block below
            // starts in the same update.
            if (this@GrandpaKiteScene.shapesCreated && rollProgress >= 5f) {
                this@GrandpaKiteScene.removeShapes()
            }
            var endCondition = false
            if (!this@GrandpaKiteScene.shapesCreated) {
                // Ease the kite back into the hand, then finish once it is close enough
                val localCenterOffset = this@GrandpaKiteScene.spine.getWorldBonePosition("center_obj")
                // The sign flips with the actor's facing, so the resting tilt is mirrored when
                // grandpa faces the other way.
                val maxAngle = maxAngleValue * -DirectionUtil.sign(this@GrandpaKiteScene.actor.getDirection())
                val kiteActor = this@GrandpaKiteScene.kiteActor
                // Per-frame decay of the remaining gap, for example dt 0.016 gives about 0.938, so
                // roughly 6% of the distance closes each frame.
                val decay = kotlin.math.exp(-dt * 4f)
                kiteActor.setWorldX(localCenterOffset.data[0] + ((kiteActor.getWorldX() - localCenterOffset.data[0]) * decay))
                kiteActor.setWorldY(localCenterOffset.data[1] + ((kiteActor.getWorldY() - localCenterOffset.data[1]) * decay))
                kiteActor.setRotation(MathUtil.lerp(maxAngle, kiteActor.getRotation(), decay))
                // The kite must be within 1 unit of the bone in x and y, with its rotation
                // magnitude below 1, before the state may end.
                endCondition = abs(kiteActor.getWorldX() - localCenterOffset.data[0]) < 1f &&
                        abs(kiteActor.getWorldY() - localCenterOffset.data[1]) < 1f &&
                        abs(kiteActor.getRotation()) < 1f
            }
            moveUntil(dt) { endCondition }
        }
    }

    /** Grandpa's skeleton, whose hand bones hold the kite and its rope. */
    private val spine: IxriTix
        get() = actor

    /**
     * Assigned in doInit. Each state and doTick reads these, so doInit must have run first.
     */
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True between addPhysicsShapes and removeShapes. It guards creation and selects the doTick
     * branch.
     */
    private var shapesCreated = false
    /**
     * Seconds elapsed in the current unroll or roll-up state. Each state resets it in start.
     */
    private var rollProgress = 0f
    /**
     * All four child actors, kept so doTick can tint them and doDispose can dispose them.
     */
    private val actors: MutableList<Actor> = ArrayList()
    /**
     * Handles returned by addRopeShape. applyJointLengthFactor converts each one to Long.
     */
    private val joints: MutableList<Number> = ArrayList()
    override fun doInit() {
        super.doInit()


        // Rhombus with its top at y = -33, side corners at y = 0 and bottom corner at y = 60, 44
        // units wide. The ropes attach at vertex 2, the bottom corner.
        val points = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )
        val shape = Convex().apply {
            setColor(0xFFFFFF)
            setVertices(points)
            // The side corners sit 33 of the 93 units down the shape, so their v coordinate is
            // 33/93.
            setUvs(arrayOf(Vector2(0.5f, 0f), Vector2(1f, 0.354838710f), Vector2(0.5f, 1f), Vector2(0f, 0.354838710f)))
        }

        kiteActor = LandscapeActor(this.landscapeView, shape)
        actor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.setWorldX(actor.getWorldX())
        // With the bottom vertex at 60 this gives y = -360, which puts the kite's bottom corner at
        // -300.
        kiteActor.setWorldY(-300f - shape.getVertices()[2].data[1])
        kiteActor.setWorldZ(actor.getWorldZ())
        kiteActor.setRotation(0f)

        var localPoints = ArrayList<Vector2>()
        // 15 points, 20 units apart, starting 50 above the actor. addPhysicsShapes overwrites
        // indices 0 to 14 and ties the kite to index 14.
        for (i in 0..14){
            localPoints.add(Vector2(actor.getWorldX(), actor.getWorldY() -50f -20f*i))
        }

        val ropeShape = Path(this@GrandpaKiteScene.stage.getEngine().getProjector(), this@GrandpaKiteScene.stage.getResources())


        ropeShape.setColor(0xFFFFFF)
        ropeShape.setLineWidth(1f)
        ropeShape.setSubdivisions(4)
        ropeShape.setPoints(localPoints.toTypedArray())

        ropeActor = LandscapeActor(this.landscapeView, ropeShape)
        actor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.setWorldX(0f)
        ropeActor.setWorldY(0f)
        ropeActor.setWorldZ(actor.getWorldZ())

        localPoints = ArrayList<Vector2>()
        // Placeholder layout of 8 points hanging 36 apart from the kite's bottom corner.
        // addPhysicsShapes later fills every point with the attachment point.
        for (i in 0..7){
            localPoints.add(Vector2(kiteActor.getWorldX()+shape.getVertices()[2].data[0], kiteActor.getWorldY()+shape.getVertices()[2].data[1]+ 36f*i))
        }

        val freeRopeShape1 = Path(this@GrandpaKiteScene.stage.getEngine().getProjector(), this@GrandpaKiteScene.stage.getResources(), true)

        freeRopeShape1.setColor(0xFFFFFF)
        freeRopeShape1.setLineWidth(4f)
        freeRopeShape1.setSubdivisions(4)
        freeRopeShape1.setPoints(localPoints.toTypedArray())

        freeRopeActor1 = LandscapeActor(this.landscapeView, freeRopeShape1)
        actor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.setWorldX(0f)
        freeRopeActor1.setWorldY(0f)
        freeRopeActor1.setWorldZ(actor.getWorldZ())


        localPoints = ArrayList<Vector2>()
        // Same as the first free rope but spaced 24 apart.
        for (i in 0..7){
            localPoints.add(Vector2(kiteActor.getWorldX()+shape.getVertices()[2].data[0], kiteActor.getWorldY()+shape.getVertices()[2].data[1]+ 24f*i))
        }

        val freeRopeShape2 = Path(this@GrandpaKiteScene.stage.getEngine().getProjector(), this@GrandpaKiteScene.stage.getResources(), true)

        freeRopeShape2.setColor(0xFFFFFF)
        freeRopeShape2.setLineWidth(4f)
        freeRopeShape2.setSubdivisions(4)
        freeRopeShape2.setPoints(localPoints.toTypedArray())

        freeRopeActor2 = LandscapeActor(this.landscapeView, freeRopeShape2)
        actor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.setWorldX(0f)
        freeRopeActor2.setWorldY(0f)
        freeRopeActor2.setWorldZ(actor.getWorldZ())


        // Textures are assigned only inside the finish callback, not during the rest of doInit.
        val loader = AtlasLoadTask(this@GrandpaKiteScene.landscapeView.getRenderer(), this@GrandpaKiteScene.villageLandscape.dirPath + "/kite", 4)
        loader.onFinishSignal.add {
            val atlas = loader.getAtlas()
            shape.setTexture(atlas.getTexture("rhomb_classic"))
            freeRopeShape1.setStrokeTexture(atlas.getTexture("rope1"))
            freeRopeShape2.setStrokeTexture(atlas.getTexture("rope2"))
        }
        loader.start()
    }

    /**
     * Does nothing while shapes already exist. Only removeShapes re-enables it.
     */
    private fun addPhysicsShapes() {
        if (this.shapesCreated) {
            return
        }
        this.shapesCreated = true
        val kiteShape = this.kiteActor.content as Convex

        this.kiteActor.addConvexShape(
            3f, 0.5f, 1f, 0.3f, -1.2f, -25.0f
        )
        // Uses the "object_l" bone, the same one doTick pins the rope start to. The non-physics
        // branch uses "center_obj" instead.
        val centerObj  = this.spine.getWorldBonePosition("object_l")
        val pos = this.kiteActor.getWorldPositionXY()
        // World position of the kite's bottom corner: the kite position plus vertex 2 rotated by
        // the kite's rotation.
        val connect = pos.add(kiteShape.getVertices()[2].rotate( this@GrandpaKiteScene.kiteActor.getRotation()))

        // Lay the rope out in a straight line from the hand to the kite's bottom corner
        val ropeShape = this.ropeActor.content as Path
        for (i in 0..<15){
            // t = i/14 runs from 0 to 1. Point 0 lands on the hand, point 14 on the corner, and i
            // = 7 on the midpoint.
            ropeShape.getPoints()[i] = centerObj.add(connect.sub(centerObj).scale((i/14f)))
        }
        this.ropeActor.setVisible(true)



        // Collected so that applyJointLengthFactor can scale these joints during unroll and
        // roll-up.
        this.joints.addAll(
            ropeActor.addRopeShape(ropeShape.getLength(), 0.1f,
            Vector2(0f, 10f), 0f, true, true))


        // Index 14 is the rope point laid on the kite corner above.
        this.kiteActor.addJointBall(
            this@GrandpaKiteScene.ropeActor , 0, 14, kiteShape.getVertices()[2],
            Vector2(0f, 0f))

        val freeShape1 = this.freeRopeActor1.content as Path

        // Every point starts at the corner, and this rope's length is twice the hand rope's.
        freeShape1.getPoints().fill(connect)
        this.freeRopeActor1.setVisible(true)
        this.joints.addAll( freeRopeActor1.addRopeShape(
            ropeShape.getLength()*2f, 0.1f,
            Vector2(0f, 18f), 1.3f, true))

        // Both free ropes are tied at index 0 to the same corner, unlike the hand rope, which is
        // tied at index 14.
        this.kiteActor.addJointBall(
            this@GrandpaKiteScene.freeRopeActor1 , 0, 0, kiteShape.getVertices()[2],
            Vector2(0f))

        val freeShape2 = this.freeRopeActor2.content as Path

        freeShape2.getPoints().fill(connect)
        this.freeRopeActor2.setVisible(true)

        this.joints.addAll( freeRopeActor2.addRopeShape(
            ropeShape.getLength()*2f, 0.1f,
            Vector2(0f, 12f), 1.3f, true))

        this.kiteActor.addJointBall(
            this@GrandpaKiteScene.freeRopeActor2 , 0, 0, kiteShape.getVertices()[2],
            Vector2(0f))

    }

    /**
     * Clears joints first, so later applyJointLengthFactor calls have nothing to scale. The kite
     * actor stays visible.
     */
    private fun removeShapes() {
        this.joints.clear()
        this.kiteActor.removeShape()
        this.ropeActor.removeShape()
        this.freeRopeActor1.removeShape()
        this.freeRopeActor2.removeShape()
        this.freeRopeActor1.setVisible(false)
        this.freeRopeActor2.setVisible(false)
        this.freeRopeActor1.setVisible(false)
        this.ropeActor.setVisible(false)
        this.shapesCreated = false
    }

    /**
     * Sets the same factor on every stored joint. An empty list sets none.
     */
    private fun applyJointLengthFactor(factor: Float) {
        val world = PhysicsEngine.getManager().getWorld()
        val iter = this.joints.iterator()
        while (iter.hasNext()) {
            world.setJointLengthFactor(iter.next().toLong(), factor)
        }
    }

    /**
     * Disposes the four child actors, empties both lists, then invalidates the landscape.
     */
    override fun doDispose() {
        super.doDispose()
        this.joints.clear()
        for (actor in this.actors) {
            actor.dispose()
        }
        this.actors.clear()
        this.villageLandscape.invalidate()
    }

    override fun doStart() {
        // With flag 1 set, grandpa is placed at node 2 and the kite is shown at once. Otherwise
        // the door wait, spawn and home-out commands run first. Both paths then turn and unroll.
        if (hasFlag(1)) {
            placeAtNode(2)
            enqueueCommand(ShowKiteState())

        } else {
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(SpawnAction())
            enqueueCommand(ShowKiteState())
            enqueueCommand(HomeOutAction())

        }
        enqueueCommand(TurnAction(1))
        enqueueCommand(UnrollState())

    }

    override fun onExitCleanup() {
        // Only after hour 18 does the kite get rolled up before going home. An hour of exactly 18
        // takes the else branch, which queues no RollUpState.
        if (getLocalHour() > 18.0f) {
            enqueueCommand(ModeCommand("walk"))
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(RollUpState())
            enqueueCommand(WaitDoorBehavior())
            val behavior = homeInAction()
            behavior.isActive = false
            enqueueCommand(behavior)
            enqueueCommand(FinishBehavior())
        } else {
            enqueueCommand(ModeCommand("run"))
            enqueueCommand(RouteToNodeAction(9))
            enqueueCommand(RouteToNodeAction(3))
        }
    }


    override fun doTick(dt: Long) {
        super.doTick(dt)
        if (this.shapesCreated) {
            val scale = this.villageLandscape.getContext().getScale()
            val world = PhysicsEngine.getManager().getWorld()
            val wind = this.landscapeView.getWeatherModel().getWindSpeed()
            // Wind strength is scaled by the landscape context scale, for example scale 2 gives
            // 100.
            world.setWind(wind, scale * 50f, 0f)

            val center = this.spine.getWorldBonePosition("object_l")
            // Pins the rope's first physics body to the hand bone each tick, so the rope follows
            // grandpa's hand.
            world.setBodyPosition(
                this@GrandpaKiteScene.ropeActor.getPhysicsBody()[0].toLong(),
                center.data[0],
                center.data[1]
            )
            // Torque that turns the kite back to upright
            var rot = (this.kiteActor.getRotation() + 3.1415927f) % 6.2831855f
            // Kotlin's % keeps the sign of the dividend, so negative values are shifted up. For
            // example, rotation -4 gives -0.858, then 5.425, so tilt is 2.283.
            if (rot < 0f) rot += 6.2831855f
            val tilt = rot - 3.1415927f
            // tilt is the rotation wrapped into [-pi, pi), and the target is -sign(tilt) * (pi/2 -
            // |tilt|), against the tilt. At tilt = 0.3 the target is about -1.27, and it falls to
            // zero as |tilt| nears pi/2.
            val target = -sign(tilt) * (1.5707964f - abs(tilt))
            // The target is scaled by 90 and applied again on every tick while the shapes exist.
            this.kiteActor.applyTorque(target * 90f)
        } else {
            // Skipped during RollUpState so that the state's easing is not overwritten by a snap
            // to the bone.
            if (this.commandQueue.currentType != RollUpState::class) {
                val center = this.spine.getWorldBonePosition("center_obj")
                this.kiteActor.setWorldX(center.data[0])
                this.kiteActor.setWorldY(center.data[1])
                this.kiteActor.setWorldZ(this.actor.getWorldZ())
                this.kiteActor.setRotation(maxAngleValue * -DirectionUtil.sign(this.actor.getDirection()))
            }
        }

        // Every tick copies grandpa's color transform onto each child actor, so the kite and ropes
        // share his tint.
        for (actor in this.actors) {
            ColorTransform.copy(this.actor.content.requestColorTransform(), actor.content.requestColorTransform())
        }
    }

    companion object Companion {
        /**
         * Magnitude of the kite's resting rotation in the hand. Its sign comes from the actor's
         * direction.
         */
        private val maxAngleValue = 0.6981317f
    }
}
