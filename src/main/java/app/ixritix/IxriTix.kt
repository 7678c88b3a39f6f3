/*
 * IxriTix is a landscape actor drawn by a Spine skeleton that is loaded lazily and then driven by
 * activities, scripts and an idle timer. whenLoaded is the gate to the skeleton: it runs its
 * callback at once when the skeleton is present, and otherwise starts or reuses the single load
 * task, which copies the loaded skeleton into the actor on the landscape thread and then calls
 * back. tick waits for a random delay and drops it while the actor is held, restarts it while an
 * activity is set, and otherwise hands the elapsed seconds to onTick once the skeleton is in.
 * Subclasses share the phase, activity, track records and attachment map, and the speed and
 * frame-range rules read them. doAdded subscribes the colour and pivot handlers and doRemoved
 * unsubscribes them.
 */
package app.ixritix

import app.character.ActorScript
import common.Config
import util.DirectionUtil
import geom.Vector2
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong
import rs.core.event.DeltaEvent
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PivotInfo
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import timer.Ticker
import hashing.Hashing
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.SpineDownloadForLandscapeTask

open class IxriTix(landscapeView: LandscapeView, body: DisplayObject) : LandscapeActor(landscapeView, body) {
    private val body: DisplayObject = body
    /**
     * Consulted first by computeSpeed with the animation name and the track time over duration; a
     * NaN result falls through to the built-in rules.
     */
    var speedFunction: ((String, Float) -> Float)? = null
    var currentActivity: String? = null
        private set
    /**
     * setActivity clears this when it is given the same value, and applyQueuedActivity promotes it
     * to the current activity.
     */
    var queuedActivity: String? = null
    var started = false
    var settled = false
    /**
     * A repeated value is ignored; only the value 1 flips the content horizontally, and every
     * other value draws it unflipped.
     */
    var faceDirection = 2
        set(value) {
            if (field == value) {
                return
            }
            field = value
            setFlipX(value == 1)
        }
    /**
     * Null means no idle delay is pending; tick clears it on expiry so each delay fires once, and
     * resetDelayTimer arms a new one.
     */
    private var tickTimer: Ticker.Timeout? = null
    /**
     * Set by holdActor and cleared by releaseActor; while it is set, an expired delay is dropped
     * and not rearmed until the release.
     */
    var releasePending = false
        private set
    private var releaseCallback: (() -> Unit)? = null
    /**
     * cyclePhase swaps it through DirectionUtil.opposite, and adjustTrackTime starts some
     * animations halfway when it is 1 or 2.
     */
    var phase = 0
        protected set
    var active = false
        private set
    var isLoaded: Boolean = false
        private set
    var skeletonName: String = ""
    var atlasName: String = ""
    var atlasPages: Array<String> = emptyArray()
    /**
     * When set, measureBounds poses this animation to take the bounds and then clears it again.
     */
    var animationOverride: String? = null
    private var loadTask: Task? = null
    var pivotInfo: PivotInfo? = null

    private var pivotVisible = false

    var colorTransformEnabled: Boolean = true

    /**
     * Keyed by actor name; an entry whose obj is null still waits for its skeleton, and
     * reattachActors retries it.
     */
    val actorAttachments = HashMap<String, Attachment>()

    var walkScale = 1.0f
    var defaultAnimation = "walk"

    var turnAnimationFound = false
        private set

    var from45AnimationFound = false
        private set

    /**
     * computeSpeed returns walk names as walkRange times walkScale (100 * 1 = 100 by default) and
     * run names as runRange unscaled (200).
     */
    var walkRange = 1.0f * 100.0f
    var runRange = 2.0f * 100.0f
    var idleRange = 0.5f * 100.0f
    var turnSpeed = 0.7f * 50.0f

    var stopRange = 20.0f
    var fadeDuration = 20.0f

    enum class InertiaMode {
        INERTIA,
        NO_INERTIA
    }

    enum class MovementMode {
        BY_DIRECTION,
        BY_ANIMATION
    }

    var movementMode = MovementMode.BY_DIRECTION

    var trackSpeed = 0.0f

    /**
     * Index 0 is the main track, written by setTrackAnimation and emptied by clearAllTracks along
     * with trackNames.
     */
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)

    val trackNames = Array<String>(5, { _ -> "" })

    /**
     * Maps an animation name to an inclusive frame pair at 30 frames per second for
     * getFrameRangeState; when empty, that state is always 0.
     */
    open val frameRangeMap: Map<String, Pair<Int, Int>> = emptyMap()

    open val frameOffset: Int = 0

    /**
     * Milliseconds of idle delay drawn by createDelayTimer in non-debug builds; subclasses can
     * replace it.
     */
    protected var delayRange = if (Config.isDebug) LongRange(8000L, 8001L) else LongRange(20000L, 30000L)

    /**
     * Drawn instead of delayRange when the landscape context mode is 4.
     */
    private var fallbackDelayRange = LongRange(20000L, 30000L)

    /**
     * Dispatched with the actor when a load started by whenLoaded completes; LoadEvents.onLoaded
     * listens here.
     */
    val events = Signal()

    /**
     * Builds the body as a new SpineObject on the landscape's renderer and spine manager.
     */
    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.getRenderer(), landscapeView.getLandscape().getSpineManager()))

    init {
        setInteractive(true)
        setZOrderUpdateEnabled(true)
    }

    /**
     * Checks are ordered: the override, then zero for turn and stop names, then walk, run and
     * rotation. So with the default "walk", "walk/turn" and "walk/end" give 0 before the walk
     * prefix is tested. For "rotation/45" at phase 0.1 the result is |0.1 - 0.5| * 2 = 0.8,
     * falling to 0 at mid-animation. Any other name gives 0.
     */
    protected open fun computeSpeed(name: String, phase: Float): Float {
        val speedFunction = speedFunction
        if (speedFunction != null) {
            val f = speedFunction(name, phase)
            if (!f.isNaN()) {
                return f
            }
        }
        if (name.contains("/turn")) return 0.0f
        if (listOf(defaultAnimation + "/end", defaultAnimation + "/finish", defaultAnimation + "/stop", "rotation/0").contains(name)) {
            return 0.0f
        }
        var range: Float
        var mult: Float
        if (name.startsWith("walk") || name == defaultAnimation) {
            range = walkRange
            mult = walkScale
        } else if (name.startsWith("run")) {
            return runRange
        } else if (listOf("rotation/45", "rotation/from_45").contains(name)) {
            range = Math.abs(phase - 0.5f)
            mult = 2.0f
        } else {
            return 0.0f
        }
        return range * mult
    }

    /**
     * Reads track 0 live from the Spine state; no entry or no animation name gives 0.
     */
    val currentSpeed: Float
        get() {
            val e = spineObject.state.getCurrent(0)
            if (e == null) {
                return 0.0f
            }
            val animationName = e.animationName ?: return 0.0f
            val phase = e.trackTime / e.trackDuration
            return computeSpeed(animationName, phase)
        }

    /**
     * Throws IllegalStateException until setTrackAnimation has recorded track 0.
     */
    val mainTrackEntry: SpineTrackEntry
        get() = checkNotNull(trackEntries[0])

    /**
     * Must be called on the renderer's thread, which checkThread enforces.
     */
    private fun startLoading(callback: () -> Unit): Task {
        landscape.renderer.getThreadController().checkThread()
        // A second request while loading is in progress reuses the running task and queues its
        // callback, so the skeleton is never fetched twice. The callback is posted behind the
        // copy and runs only if a skeleton was copied in.
        loadTask?.let {
            val afterCopy = { landscape.threadController.post { if (spineObject.isLoaded) callback() } }
            if (it.isFinished) {
                afterCopy()
            } else {
                it.onFinishSignal.add { afterCopy() }
            }
            return it
        }
        val path = "${landscape.dirPath}/$skeletonName.zip"
        val isAssets = path.startsWith("assets://")
        val task: Task = if (isAssets) SpineLoadTask(landscape.renderer, landscape.getSpineManager(), path, atlasName, atlasPages) else SpineDownloadForLandscapeTask(landscape, atlasName, atlasPages, path, 0)
        // Cancelled, failed or empty results end here without calling back, so whenLoaded
        // listeners wait until a later load succeeds.
        task.setOnFinishCallbackFun {
            if (task.isCancelled) return@setOnFinishCallbackFun
            if (!task.isSuccess) return@setOnFinishCallbackFun
            val obj = if (isAssets) (task as SpineLoadTask).obj else (task as SpineDownloadForLandscapeTask).obj
            if (obj == null) return@setOnFinishCallbackFun
            val threadController = landscape.threadController
            // Inside the post, skeleton listeners fire after the copy and before play, bounds and
            // the callback, so they see the skeleton data before isLoaded or events change.
            threadController.post({
                spineObject.copyFrom(obj)
                loadEvents.fireSkeletonLoaded()
                spineObject.setScale(1.0001f)
                spineObject.setPlaying(true)
                setZOrderUpdateEnabled(true)
                updateBounds()
                callback()
            })
        }
        task.start()
        // The task stays stored after it finishes, so every later call takes the reuse path above.
        loadTask = task
        return task
    }

    /**
     * Requires an IxriTix (check throws otherwise) whose texture is valid; a valid texture on an
     * unloaded skeleton also throws.
     */
    private fun isSpineReady(actor: DisplayObject): Boolean {
        check(actor is IxriTix)
        val spineObject = actor.spineObject
        val texture = spineObject.texture
        if (texture == null || !texture.isValid()) {
            return false
        }
        check(spineObject.isLoaded)
        return true
    }

    /**
     * Returns null when the callback already ran synchronously; otherwise returns the load task.
     * isLoaded and events change only on the loading path, and a disposed actor skips its
     * callback.
     */
    fun whenLoaded(l: ((IxriTix) -> Unit)?): Task? {
        if (spineObject.isLoaded) {
            l?.invoke(this)
            return null
        }
        return startLoading {
            if (!isDisposed())
            {
                isLoaded = true
                events.dispatch(this)
                l?.invoke(this)
            }
        }
    }

    val spineObject: SpineObject
        get() = content as SpineObject

    /**
     * Width and height use the absolute x scale, so a flipped actor keeps positive size. For
     * example, a bounds width of 50 with content scale 0.5 and scaleX -2 gives 50. The hit rect
     * uses the content scale only.
     */
    fun updateBounds() {
        val b = measureBounds()
        val scale = content.getScale()
        setXLeft(b.x * scale * Math.abs(getScaleX()))
        setWidth(b.width * scale * Math.abs(getScaleX()))
        setHeight(b.height * scale * Math.abs(getScaleX()))
        setHitRect(Rectangle(b.x * scale, b.y * scale, b.width * scale, b.height * scale))
    }

    /**
     * With an override, the animation is applied and updated by zero time to read its bounds, then
     * the track is cleared and the setup pose restored, so no animation is left playing.
     */
    open fun measureBounds(): Rectangle {
        var result: Rectangle
        if (animationOverride != null) {
            val anim = checkNotNull(animationOverride)
            spineObject.state.setAnimation(0, anim, true)
            spineObject.update(0.0f)
            result = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0.0f)
            spineObject.skeleton.setToSetupPose()
        } else result = spineObject.getBounds(1)
        return result
    }

    /**
     * Resets both the Spine state and the local track records; the log appears only in debug
     * builds for an active actor.
     */
    fun clearAllTracks() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0.0f)
        spineObject.skeleton.setToSetupPose()
        trackNames.fill("")
        trackEntries.fill(null)
        if (Config.isDebug && active) {
            log("===  " + this.name + ": clear all tracks")
        }
    }

    /**
     * Debug builds always wait 1000 ms. Otherwise nextLong draws inclusively from the chosen
     * range, for example 20000 to 30000 ms.
     */
    private fun createDelayTimer(): Ticker.Timeout {
        return Ticker.Timeout(if (Config.isDebug) 1000L else (if (landscape.context.mode == 4) Random.nextLong(fallbackDelayRange) else Random.nextLong(delayRange)))
    }

    protected open fun onShow() {}

    open fun resetPhase() {
        phase = 0
    }

    /**
     * Either of two animation names sets each flag.
     */
    fun updateTurnFlags() {
        turnAnimationFound = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45")
        from45AnimationFound = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
    }

    /**
     * Clears tracks and post-update hooks, sets the colour by the actor's distance on the ground,
     * shows it, and refreshes flags and pivot. onReady runs last, so subclasses see the fully
     * reset actor.
     */
    fun resetActor() {
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.onPostUpdate.removeAll()
        clearAllTracks()
        val ct = spineObject.requestColorTransform()
        landscapeView.getContext().computeColorTransform(ct, distanceMeters, "ground")
        spineObject.applyColorTransform()
        vx = 0f
        setZOrderUpdateEnabled(true)
        this.isVisible = true
        onShow()
        started = true
        settled = false
        updateTurnFlags()
        updatePivotAttachment()
        onReady()
    }

    open fun updateColorTransform() {
        if (colorTransformEnabled) {
            // Depth is normalised by the camera's far plane; for example, a worldZ of 500 with far
            // 1000 gives 0.5.
            val distance01 = worldZ / landscapeView.getCamera().far
            val ct = content.requestColorTransform()
            landscapeView.getContext().computeColorTransform(ct, distance01)
            content.applyColorTransform()
        }
    }

    // Shows the red pivot marker when pivots are enabled globally or for this actor
    private fun updatePivotAttachment() {
        if (spineObject.skeleton.hasSlot("pivot")) {
            spineObject.setAttachment("pivot", if (!Config.showActorPivots.value && !pivotVisible) "" else "spot_red")
        }
    }

    /**
     * Ignored until the content is a SpineObject.
     */
    override fun doPlayChange(play: Boolean) {
        if (content !is SpineObject) return
        spineObject.setPlaying(isPlay())
    }

    /**
     * Removes the handlers that doAdded adds, so a removed actor stops reacting to light and pivot
     * changes.
     */
    override fun doRemoved() {
        super.doRemoved()
        landscapeView.getContext().onChange.remove(::onLandscapeContextChange)
        Config.showActorPivots.remove(::onShowActorPivotsChange)
    }

    private fun onLandscapeContextChange(event: DeltaEvent?) {
        // The cast throws when the event or its delta is missing or of another type; only full or
        // light changes recompute the colour.
        val delta = event?.delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    private fun onShowActorPivotsChange(value: Boolean) {
        updatePivotAttachment()
    }

    override fun doAdded() {
        super.doAdded()
        spineObject.setPlaying(isPlay())
        landscapeView.getContext().onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        Config.showActorPivots.add(::onShowActorPivotsChange)
    }

    /**
     * Cancelling makes the finish callback return early, so a disposed actor never receives the
     * copied skeleton.
     */
    override fun doDispose() {
        super.doDispose()
        loadTask?.cancel()
        loadTask = null
    }

    open val endAnimation: String
        get() = defaultAnimation + "/end"

    protected open fun onTick(dt: Float) {
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // The order is: no timer or not yet expired does nothing; an expired timer is cleared; a
        // hold drops it; a current activity rearms it.
        val tickTimer = tickTimer
        if (tickTimer == null || !tickTimer.isExpired()) {
            return
        }
        this.tickTimer = null
        if (releasePending) return
        if (currentActivity != null) {
            resetDelayTimer()
            return
        }
        // The idle tick starts its script once the skeleton is in, and only when no script (a
        // command's, a scene's) has taken the actor meanwhile; that script's end restarts the delay.
        whenLoaded { if (script == null) onTick(tickTimer.elapsedMs() / 1000.0f) }
    }

    protected open fun onReady() {}

    /**
     * Each pending entry is matched to a sibling by the hash of its name. It is skipped while that
     * sibling is missing or has no valid texture. Once attached, its obj marks it done. The parent
     * cast throws when the actor has no container parent.
     */
    fun reattachActors() {
        for ((name, attachment) in actorAttachments) {
            if (attachment.obj != null) continue
            val parentContainer = parent as DisplayObjectContainer
            val nameHash = Hashing.hash(name)
            val matchingActor = parentContainer.children.firstOrNull { it.nameHash == nameHash }
            if (matchingActor == null || !isSpineReady(matchingActor)) continue
            val obj = (matchingActor as IxriTix).spineObject
            spineObject.attachSkeletonToSlot(attachment.slot, attachment.bone, attachment.mass, attachment.scale, attachment.angBias, attachment.scaleX, attachment.scaleY, attachment.offsetX, attachment.offsetY, attachment.mixDuration, attachment.discardSlot, obj)
            attachment.obj = obj
        }
    }

    /**
     * Replaces any earlier entry under that name in the map, then attaches at once if the sibling
     * is ready.
     */
    fun attachActor(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actorName: String
    ) {
        actorAttachments[actorName] = Attachment(slot, bone, mass, scale, angBias, scaleX, scaleY, offsetX, offsetY, mixDuration, discardSlot, null)
        reattachActors()
    }

    /**
     * Attaches immediately when the actor's skeleton is ready; otherwise it stores a null obj, so
     * reattachActors completes the attachment later. isSpineReady already throws for a
     * non-IxriTix, and the name cast throws if the name is null.
     */
    fun attachIxriTix(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        scaleX: Float,
        scaleY: Float,
        offsetX: Float,
        offsetY: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: Actor
    ) {
        val name = actor.name as String
        var obj: SpineObject? = null
        if (isSpineReady(actor)) {
            val ixriTix = if (actor is IxriTix) actor else null
            if (ixriTix == null) {
                throw IllegalStateException("Required value was null.")
            }
            obj = ixriTix.spineObject
            spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, scaleX, scaleY, offsetX, offsetY, mixDuration, discardSlot, obj)
        }
        actorAttachments[name] = Attachment(slot, bone, mass, scale, angBias, scaleX, scaleY, offsetX, offsetY, mixDuration, discardSlot, obj)
    }

    // 2 when the main track's current frame lies within the frame range of its animation, 1 outside, 0 without a range
    open fun getFrameRangeState(): Int {
        val range = frameRangeMap[trackNames[0]] ?: return 0
        val entry = mainTrackEntry
        val trackDuration = entry.trackDuration
        // The remainder binds before the multiply, so a 2 s track at 5.1 s gives 1.1 * 30 = frame
        // 33, and floor(60) + 1 = 61 frames.
        val frame = (entry.trackTime % trackDuration * 30.0f).toInt()
        val frameCount = floor(trackDuration * 30.0f).roundToInt() + 1
        // The offset shifts both ends, and the modulo wraps them into the animation's frame count.
        val start = (range.first + frameOffset) % frameCount
        val end = (range.second + frameOffset) % frameCount
        // When start <= end the range is one span; otherwise it wraps through frame 0, so a frame
        // counts as inside up to end or from start. For example, with 61 frames, start 55 and
        // end 5, frames 58 and 3 give 2 and frame 30 gives 1.
        return if (if (start <= end) start <= frame && frame <= end else frame <= end || frame >= start) 2 else 1
    }

    fun isActivity(activity: String): Boolean {
        return currentActivity == activity || queuedActivity == activity
    }

    /**
     * check throws on a second hold before release.
     */
    fun holdActor(releaseCallback: () -> Unit) {
        check(!releasePending)
        this.releaseCallback = releaseCallback
        releasePending = true
    }

    /**
     * The delay is rearmed only when no script runs; a running script rearms it when it ends.
     */
    fun releaseActor() {
        check(releasePending)
        releasePending = false
        val releaseCallback = releaseCallback
        // The callback is read and cleared before the call, so it runs at most once per hold and
        // a hold it places keeps its own callback.
        this.releaseCallback = null
        releaseCallback?.invoke()
        if (script == null) {
            resetDelayTimer()
        }
    }

    /**
     * setActivity already drops the matching queued value; clearing it again leaves nothing queued
     * in either case.
     */
    fun applyQueuedActivity() {
        setActivity(queuedActivity)
        queuedActivity = null
    }

    fun clearActivity() {
        setActivity(null)
        queuedActivity = null
    }

    /**
     * DirectionUtil.opposite gives the new phase.
     */
    fun cyclePhase() {
        phase = DirectionUtil.opposite(phase)
    }

    open fun onAnimationEvent(trackIndex: Int, data: AnimParams, entry: SpineTrackEntry?) {}

    /**
     * Empties the slot whatever skeleton it holds, and forgets the named entry whether or not that
     * was its occupant.
     */
    fun removeActorFromSlot(actorName: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        actorAttachments.remove(actorName)
    }

    /**
     * Float fields compare through compareTo, so NaN equals NaN while 0.0 and -0.0 differ.
     * hashCode uses toBits, which agrees with that. The mutable slot, bone and obj also count.
     */
    class Attachment(var slot: String, var bone: String, val mass: Float, val scale: Float, val angBias: Float, val scaleX: Float, val scaleY: Float, val offsetX: Float, val offsetY: Float, val mixDuration: Float, val discardSlot: Boolean, var obj: SpineObject?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Attachment) return false
            if (slot != other.slot) return false
            if (bone != other.bone) return false
            if (mass.compareTo(other.mass) != 0) return false
            if (scale.compareTo(other.scale) != 0) return false
            if (angBias.compareTo(other.angBias) != 0) return false
            if (scaleX.compareTo(other.scaleX) != 0) return false
            if (scaleY.compareTo(other.scaleY) != 0) return false
            if (offsetX.compareTo(other.offsetX) != 0) return false
            if (offsetY.compareTo(other.offsetY) != 0) return false
            if (mixDuration.compareTo(other.mixDuration) != 0) return false
            if (discardSlot != other.discardSlot) return false
            if (obj != other.obj) return false
            return true
        }

        override fun hashCode(): Int {
            var i1 = slot.hashCode()
            var i2 = (i1 * 31 + bone.hashCode()) * 31 + mass.toBits()
            var i3 = (i2 * 31 + scale.toBits()) * 31 + angBias.toBits()
            var i4 = (i3 * 31 + scaleX.toBits()) * 31 + scaleY.toBits()
            var i5 = (i4 * 31 + offsetX.toBits()) * 31 + offsetY.toBits()
            var i6 = (i5 * 31 + mixDuration.toBits()) * 31 + discardSlot.hashCode()
            return i6 * 31 + (obj?.hashCode() ?: 0)
        }

        override fun toString(): String {
            return "Attachment(slot=" + slot + ", bone=" + bone + ", mass=" + mass + ", scale=" + scale + ", angBias=" + angBias + ", sx=" + scaleX + ", sy=" + scaleY + ", x=" + offsetX + ", y=" + offsetY + ", mixDuration=" + mixDuration + ", discardSlot=" + discardSlot + ", obj=" + obj + ")"
        }
    }

    /** The distance covered while [animName] plays. */
    open fun animationDistance(animName: String): Float = 0f

    /**
     * The x offset is multiplied by the sign of the direction, mirroring the bone for the facing.
     */
    fun getDirectedBonePosition(name: String): Vector2 {
        val p = getBoneOffset(name)
        p.data[0] *= DirectionUtil.sign(direction)
        return p
    }

    /**
     * The bone position is scaled by the actor's scale.
     */
    fun getBoneOffset(name: String): Vector2 {
        return spineObject.getBonePosition(name).scale(getScale())
    }

    /**
     * The directed offset is added to the actor's world position.
     */
    fun getWorldBonePosition(name: String): Vector2 {
        return getDirectedBonePosition(name).add(worldPositionXY)
    }

    /**
     * Setting the queued value consumes it; setting the current value again changes nothing.
     */
    fun setActivity(s: String?) {
        if (queuedActivity == s) {
            queuedActivity = null
        }
        if (currentActivity == s) return
        currentActivity = s
    }

    /**
     * "/0" and "/from_90" start halfway in phase 1, and "/from_45" starts halfway in phase 2. For
     * example, a 1.2 s track starts at 0.6 s. Other names are left untouched.
     */
    fun adjustTrackTime(animName: String, track: SpineTrackEntry) {
        var isForward = animName == "$defaultAnimation/0" || animName == "$defaultAnimation/from_90"
        if (isForward) {
            if (phase == 1) {
                track.trackTime = track.trackDuration * 0.5f
            }
            return
        }
        isForward = animName == "$defaultAnimation/from_45"
        if (!isForward) {
            return
        }
        if (phase == 2) {
            track.trackTime = track.trackDuration * 0.5f
        }
    }

    /**
     * Disposal is checked again because the load can finish after the actor is gone.
     */
    fun runScriptWhenLoaded(s: Script) {
        whenLoaded {
            if (!isDisposed()) {
                runScript(s)
            }
        }
    }

    /**
     * Refuses every request unless a subclass overrides this; handleRequest returns the answer
     * unchanged.
     */
    protected open fun acceptsRequest(request: String): Boolean = false

    fun handleRequest(request: String): Boolean {
        return acceptsRequest(request)
    }

    /**
     * A disposed actor never rearms its idle delay.
     */
    fun resetDelayTimer() {
        if (isDisposed()) {
            return
        }
        tickTimer = createDelayTimer()
    }

    /** A level transition has ended: the actor stands settled at its new depth. */
    fun completeTransition() {
        settled = true
    }

    open val currentScript: Script? get() = script

    /** Orders actors that stand at the same depth: a higher index is drawn in front. */
    open val sortIndex: Int get() = 0

    /** The debug trace line drawn for this actor, if any. */
    var trace: DisplayObject? = null

    val loadEvents = LoadEvents()

    /** Listeners of the load: the skeleton data is in (before any animation plays), then loaded. */
    inner class LoadEvents {
        // Listeners are never removed and fire on every completed load.
        private val skeletonListeners = ArrayList<(IxriTix) -> Unit>()

        fun onSkeletonLoaded(l: (IxriTix) -> Unit) {
            skeletonListeners.add(l)
        }

        // Wrapped into events, so it fires after the skeleton listeners, once the whenLoaded
        // callback runs.
        fun onLoaded(l: (IxriTix) -> Unit) {
            events.add { l(this@IxriTix) }
        }

        internal fun fireSkeletonLoaded() {
            for (l in skeletonListeners) l(this@IxriTix)
        }
    }

    /** Plays [name] on the main track through the running script, if any. */
    open fun playAnimation(name: String) {
        // With an ActorScript, the script's track manager plays the animation. Otherwise it loops
        // directly on track 0 without updating trackNames or trackEntries.
        val s = script as? ActorScript
        if (s != null) s.trackManager.play(0, name)
        else spineObject.state.setAnimation(0, name, true)
    }

    /** The animation queued after the current one on the main track, or "". */
    fun nextAnimationName(): String = spineObject.state.getNext(0)?.animationName ?: ""
    open fun getBaseAnimation() = defaultAnimation

    /** Records [entry] as the main track's animation [name]. */
    fun setTrackAnimation(name: String, entry: SpineTrackEntry) {
        trackNames[0] = name
        trackEntries[0] = entry
    }

    /** Traces this actor's animation changes in debug builds. */
    var isDebug = false

    /** A failed sub-script cancels the whole script when this is set. */
    var cancelOnFail = false

    /** Whether a script is in control of this actor. */
    var scriptActive = false
}
