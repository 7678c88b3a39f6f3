/*
 * Plays a one-shot animation on track 0 and repositions the actor each frame from a named bone's
 * motion, scaled so the bone's end offset matches the height change to a target z. start computes
 * zSlope from that height difference and the bone's end position, then hooks two Spine update
 * signals. Before each Spine update, restoreRootBone resets the root bone; afterwards,
 * applyRootOffset stores the bone position in boneOrigin and moves the root onto it. update turns
 * boneOrigin into a world position and, once the track completes, finishes the transition,
 * optionally reversing the facing. complete removes the hooks, so start must precede update.
 */
package app.action

import geom.Vector2
import geom.Vector3
import app.ixritix.AnimParams
import util.DirectionUtil
import rs.lib.mp.spine.SpineObject

open class ZTransition : ActorCommand {

    /**
     * Static shortcut: z is 0 here but start replaces it with the z the bone reaches at the end
     * of the animation.
     */
    constructor(animName: String, boneName: String, flip: Boolean) : this(animName, boneName, 0f, flip, true)

    constructor(animName: String, boneName: String, z: Float, flip: Boolean = false, staticMode: Boolean = false) : super() {
        this.animName = animName
        this.boneName = boneName
        this.zValue = z
        this.flip = flip
        this.staticMode = staticMode
    }

    var animName: String
    private val boneName: String
    /**
     * Target world z; in static mode start overwrites it.
     */
    private var zValue: Float
    /**
     * Factor from the bone's animated offset to world movement, set in start.
     */
    private var zSlope = 0f
    private var startOffset = Vector2()
    /**
     * Bone world position captured after each Spine update and read by update.
     */
    private var boneOrigin = Vector2()
    private var nodeIndex = -1
    /**
     * Root bone x scale, set in start from the facing.
     */
    private var scaleX = 1.0f
    private val flip: Boolean
    private val staticMode: Boolean

    /**
     * Pre-update hook: returns the root bone to scale (scaleX, 1) at the origin so each frame is
     * evaluated from a neutral root.
     */
    private fun restoreRootBone(spineObject: SpineObject) {
        val skeleton = owner.spineObject.skeleton
        val bone = checkNotNull(skeleton.findBone("root"))
        bone.scaleX = scaleX
        bone.scaleY = 1.0f
        owner.spineObject.setBonePosition("root", Vector2())
    }

    /**
     * Post-update hook: records the bone's world position, then scales the root by the inverse of
     * the bone's scale and moves it to the bone position under that same scale.
     */
    private fun applyRootOffset(spineObject: SpineObject) {
        val skeleton = owner.spineObject.skeleton
        val bone = checkNotNull(skeleton.findBone(boneName))
        val scale = 1.0f / bone.scale
        boneOrigin = Vector2(bone.worldX, bone.worldY)
        val rootBone = checkNotNull(owner.spineObject.skeleton.findBone("root"))
        rootBone.scaleX = scaleX * scale
        rootBone.scaleY = scale
        owner.spineObject.setBonePosition("root", boneOrigin.copy().scale(scale))
    }

    override fun complete() {
        // One last pre-update dispatch resets the root bone before the hooks are removed.
        if (!owner.actor.isDisposed) {
            owner.spineObject.onPreUpdate.dispatch(owner.spineObject)
        }
        // removeAll clears every listener on these signals, not only the two added in start.
        owner.spineObject.onPostUpdate.removeAll()
        owner.spineObject.onPreUpdate.removeAll()
        super.complete()
    }

    /**
     * Without a node index, static mode prints staticMode=true in place of the z value.
     */
    override fun describe(): String {
        val n = nodeIndex
        if (n == -1) {
            return "zTransition($animName, bone=$boneName".let {
                if (this.staticMode) {
                    it + ", staticMode=true"
                } else {
                    it + ", z=$zValue"
                }
            } + ", flip=$flip)"
        } else {
            return "zTransition($animName, bone=$boneName, node=$n, flip=$flip)"
        }
    }

    override fun update(dt: Float) {
        val track = checkNotNull(owner.actor.trackEntries[0])
        val node: Vector3
        // On completion, flip reverses the facing and replaces the whole velocity with horizontal
        // speed in the new direction.
        if (track.isComplete()) {
            owner.actor.completeTransition()
            if (flip) {
                owner.direction = DirectionUtil.opposite(owner.direction)
                val v = owner.movementController.velocity
                v.data[0] = 0f
                v.data[1] = 0f
                v.data[2] = 0f
                v.data[0] = owner.speed * DirectionUtil.sign(owner.direction).toFloat() / owner.movementController.speedScale
            }
            this.complete()
            return
        }
        val actor = owner.actor
        // The bone offset, mirrored by facing and scaled by zSlope; node places the actor so that
        // this offset is taken off the start XZ.
        val offset = boneOrigin.scale(actor.scale).mul(Vector2(DirectionUtil.sign(actor.direction).toFloat(), 1f)).scale(this.zSlope)
        if (this.staticMode) {
            node = Vector3(startOffset.data[0] - offset.data[0] * scaleX, offset.data[1], startOffset.data[1])
            // refine the position so that the bone ends up at the start point
            for (i in 0 until 16) {
                val point0 = owner.toImageSpace(node)
                val world0 = owner.toWorldSpace(point0)
                owner.actor.setWorldPosition(world0)
                val xzNext = Vector3(owner.actor.getWorldX() + offset.data[0] * scaleX, -offset.data[1], owner.actor.getWorldZ())
                val image = owner.toImageSpace(xzNext)
                val worldNext = owner.toWorldSpace(image)
                val xzNow = Vector2(worldNext.data[0], worldNext.data[2])
                // Each pass subtracts the XZ error between the projected point and the start from
                // the node, for a fixed 16 passes.
                val err = xzNow.sub(startOffset)
                node.data[0] = node.data[0] - err.data[0]
                node.data[2] = node.data[2] - err.data[1]
            }
        } else {
            // Without static mode the actor is placed by a single projection with no correction.
            node = Vector3(startOffset.data[0] - offset.data[0] * scaleX, offset.data[1], startOffset.data[1])
            val point0 = owner.toImageSpace(node)
            val world0 = owner.toWorldSpace(point0)
            owner.actor.setWorldPosition(world0)
        }
    }

    override fun start() {
        val actor = owner.actor
        if (!actor.started) {
            throw IllegalArgumentException("Actor " + actor.name + " is not spawned")
        }
        if (!owner.spineObject.state.hasAnimation(this.animName)) {
            throw IllegalArgumentException("Actor " + actor.name + " has no animation " + this.animName)
        }
        owner.actor.setVisible(true)
        val spineTrackEntry = checkNotNull(owner.trackManager.playOnTrack(0, AnimParams(this.animName, false)))
        startOffset = owner.actor.getWorldPositionXZ()
        val screenPos = owner.toImageSpace(startOffset)
        // Static mode derives zValue by projecting the bone's position at the end of the animation
        // from the start point.
        if (this.staticMode) {
            val bonePos = owner.spineObject.getBonePosition(this.boneName, spineTrackEntry.getTrackDuration())
            val scale2d = 1.0f / owner.actor.getScale()
            val v1d = bonePos.scale(actor.scale).mul(Vector2(DirectionUtil.sign(actor.direction).toFloat(), 1f)).scale(scale2d)
            val node3d = Vector3(startOffset.data[0] - v1d.data[0], v1d.data[1], startOffset.data[1])
            val point0 = owner.toImageSpace(node3d)
            val worldPos = owner.toWorldSpace(point0)
            this.zValue = worldPos.data[2]
        }
        // With no node index, the target is x 0 at zValue.
        val target = if (this.nodeIndex == -1) Vector2(0.0f, this.zValue) else owner.nodes.getNode(this.nodeIndex).position
        val targetScreenPos = owner.toImageSpace(target)
        val endBonePos = owner.spineObject.getBonePosition(this.boneName, spineTrackEntry.getTrackDuration())
        // A near-zero end y would make the zSlope division blow up, so it is rejected here.
        if (!(Math.abs(endBonePos.data[1]) > 1.0E-6f)) {
            throw IllegalStateException("inspect the \"" + boneName + "\" bone position: " + endBonePos)
        }
        val worldZ = owner.actor.getWorldZ()
        val localToWorldZ = owner.toWorldSpaceHeight(screenPos, worldZ)
        val targetLocalToWorldZ = owner.toWorldSpaceHeight(targetScreenPos, worldZ)
        val heightDiff = targetLocalToWorldZ.data[1] - localToWorldZ.data[1]
        // Height difference 2, actor scale 0.5 and end bone y 40 give zSlope 0.1. At the end, the
        // bone's y of 40 times 0.5 times 0.1 then equals the full difference of 2.
        this.zSlope = heightDiff / (owner.actor.getScale() * endBonePos.data[1])
        if (zSlope.isInfinite() || zSlope.isNaN()) {
            throw IllegalStateException("Check failed.")
        }
        // Root x scale is the negative of the direction sign, mirroring the skeleton to face the
        // actor's side.
        this.scaleX = -DirectionUtil.sign(owner.actor.direction).toFloat()
        // The hooks stay in place until complete removes them.
        owner.spineObject.onPreUpdate.add { restoreRootBone(it) }
        owner.spineObject.onPostUpdate.add { applyRootOffset(it) }
    }
}
