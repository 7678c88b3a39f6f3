/*
 * Drives one animated actor through a queue of commands and a fixed set of lifecycle hooks that
 * subclasses override. Scripts queue moves, animations, delays, callbacks and child scripts, and
 * each frame onUpdate advances the queue, syncs paired Spine tracks, checks approach distances and
 * runs the frame hooks. Start runs onStart and then doStart, end runs onFinish, and when the queue
 * runs empty the think hooks pick the next commands. A parent script sits waiting on the command
 * that runs its child, so stopScript, handleActivity and pursuitFactor walk the parentScript
 * chain. Positions live in world space (x, z) and are turned into image space through the
 * landscape projector.
 */
package app.character

import app.action.ActorCommand
import app.action.CallbackCommand
import app.action.DelayCommand
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.RunScriptAction
import app.action.StopCommand
import app.scene.ScriptPairScenario
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import events.EventQueue
import util.Color
import geom.Vector2
import geom.Vector3
import hashing.Hashing
import logging.Log
import path.Path
import common.Config
import platform.Platform
import rs.core.info
import rs.core.severe
import rs.lib.mp.pixi.Polyline
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scripting.Script
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import kotlin.random.Random

abstract class ActorScript(id: String, ixriTix: IxriTix) : Script() {
    /**
     * Kept apart from the constructor parameter so it can be logged in onRun and onFinish.
     */
    val scriptId: String = id

    protected open fun onStopping() {}

    /**
     * One watched actor for updateApproaches; cachedActor is filled on the first lookup that
     * succeeds, and isInside remembers the last frame's result so onApproach fires only when the
     * actor enters the radius.
     */
    data class ApproachData(
        val actorName: String,
        var cachedActor: IxriTix? = null,
        val dist: Float,
        var approachCount: Int = 0,
        var isInside: Boolean = false,
    )

    @JvmField val actor: IxriTix = ixriTix
    open val trackManager: SpineTrackController
        get() = defaultTrackManager
    /**
     * Built only on first use, so a subclass that overrides trackManager never creates it.
     */
    private val defaultTrackManager by lazy { SpineTrackController(this) }
    val landscapeView = ixriTix.landscapeView
    var flags: UInt = 0u
    val container = gameContext.container
    /**
     * The actor's content must be a SpineObject; the cast throws during construction otherwise.
     */
    val spineObject: SpineObject = actor.content as SpineObject
    private val tracker = landscapeView.getStage().getTracker()
    var stopped = false
    var elapsed = 0.0f
        private set
    private var baseSpeedScale = 1.0f
    protected val rotationScale = 1.0f
    /**
     * Seeded with the current time plus this object's hash, so two scripts created at the same
     * moment still get different sequences.
     */
    val random: Random by lazy { Random(Platform.now() + hashCode()) }
    val listeners: MutableSet<ActorScript> = mutableSetOf()

    var nodes: Path = gameContext.routes()
        protected set
    var speed = 100.0f
    val commandQueue: CommandQueue by lazy { CommandQueue(this) }
    private val visibleNodes: Path = nodes.select(listOf(9, 34, 2, 3))
    var isBusy: Boolean = false
    var transitioning = false
        protected set
    private var stopRequested = false
    private val positionHistory: MutableList<Vector2> = mutableListOf()
    private var sampleTimer: Long = 0L
    /**
     * Looks up, once, a Polyline child of the container whose name hash matches "<actor
     * name>_trace"; null when there is none, and then onUpdate draws no trace.
     */
    private val traceContainer: Polyline? by lazy {
        val h = Hashing.hash("${actor.name}_trace")
        container.children.firstOrNull { (it.nameHash == h) } as? Polyline
    }
    val movementController: ActorPhysics by lazy { ActorPhysics(this) }
    var debugLogging = false
        protected set
    val stateInfo: SoundPlayer by lazy { SoundPlayer(this) }
    val offset = Vector2(0.0f)
    val trackPairs = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()
    private val approaches = ArrayList<ApproachData>()
    /**
     * Each non-null assignment calls prepareScripts on the new scenario; assigning null only
     * clears it.
     */
    var currentCommand: ScriptPairScenario? = null
        protected set(value) {
            field = value
            value?.prepareScripts()
        }
    /**
     * Set by injectAI and cleared by extractAI; tryExtractAI removes it only if it is given the
     * same function.
     */
    var ai: ((ActorScript) -> Unit)? = null
        private set

    /**
     * Clears any speed function and walk scale left on the actor by an earlier script before this
     * one starts.
     */
    init {
        actor.speedFunction = null
        actor.walkScale = 1f
    }

    protected open fun onApproach(data: ApproachData) {}

    /**
     * Registered in onRun and removed in onFinish; copies the actor's new direction and tells
     * subclasses with isOnStart = true.
     */
    private fun onActorDirectionChange() {
        direction = actor.direction
        onDirectionChanged(isOnStart = true)
    }

    /**
     * Builds ten names for one gait; "stand" and "rotation/0" are added whatever the prefix is, so
     * the walk and run sets share them.
     */
    private fun buildAnimationNames(prefix: String): Set<String> =
        setOf<String>(
            "$prefix/turn",
            "$prefix/start",
            "$prefix/stop",
            "$prefix/end",
            "$prefix/finish",
            "$prefix/stay",
            "stand",
            "$prefix/default",
            "$prefix/0",
            "rotation/0",
        )

    /**
     * Walks up parentScript until it reaches a script with no parent; a script without a parent
     * returns itself.
     */
    private fun findRootScript(): ActorScript {
        var result: ActorScript = this
        var current: Script? = parentScript

        while (current != null) {
            // Every ancestor is cast to ActorScript, so a parent script of another type
            // throws here.
            result = current as ActorScript
            current = current.parentScript
        }

        return result
    }

    /**
     * The name lookup is repeated each frame until it finds the actor, and actors whose skeleton
     * is not loaded yet are skipped for that frame.
     */
    private fun updateApproaches() {
        for (data in approaches) {
            if (data.cachedActor == null) {
                data.cachedActor = container.children.firstOrNull { it.nameHash == Hashing.hash(data.actorName) } as? IxriTix
            }
            val obj = data.cachedActor
            if (obj == null || !obj.spineObject.isLoaded) continue
            val delta = Vector2(obj.worldX, obj.worldZ).minus(worldPosition)
            // Compares squared lengths, so no square root is needed; with dist 50, a delta of (30,
            // 40) gives 2500 <= 2500 and counts as inside.
            if (delta.lengthSquared() <= data.dist * data.dist) {
                if (!data.isInside) {
                    data.isInside = true
                    onApproach(data)
                    // Incremented after the callback, so during the first onApproach the count is
                    // still 0.
                    data.approachCount++
                }
            } else {
                data.isInside = false
            }
        }
    }

    /**
     * A sticky event whose source is this script, made from a type string.
     */
    inner class TypedScript(type: String) : EventQueue.Event(type, this@ActorScript, isSticky = true)

    open fun getDistanceOffset(): Float = 0.0f

    /**
     * Angles under 20 degrees in either direction give no turn clip; under 60 degrees pick the 45
     * variant, otherwise the 90 variant, with "from_" names when right is false.
     */
    open fun getAnimationByAngle(angle: Float, right: Boolean): String {
        var result: String? = if (!right) {
            if (kotlin.math.abs(angle) < 20f) null
            else if (kotlin.math.abs(angle) < 60f) actor.defaultAnimation + "/from_45"
            else actor.defaultAnimation + "/from_90"
        } else {
            if (kotlin.math.abs(angle) < 20f) null
            else if (kotlin.math.abs(angle) < 60f) actor.defaultAnimation + "/45"
            else actor.defaultAnimation + "/90"
        }
        // When there is no clip for the angle, or the skeleton lacks it, this tries "<default>/0",
        // then "<default>/<default>", then "<default>/default", and falls back to "walk/0" without
        // checking that name.
        if (result == null || !spineObject.state.hasAnimation(result)) {
            result = if (spineObject.state.hasAnimation(actor.defaultAnimation + "/0")) actor.defaultAnimation + "/0"
            else if (spineObject.state.hasAnimation("${actor.defaultAnimation}/${actor.defaultAnimation}")) "${actor.defaultAnimation}/${actor.defaultAnimation}"
            else if (spineObject.state.hasAnimation("${actor.defaultAnimation}/default")) "${actor.defaultAnimation}/default"
            else "walk/0"
        }
        // Only logs; the missing name is still returned, so callers always get a string.
        if (!spineObject.state.hasAnimation(result)) {
            severe("=== ${actor.name}: can't find \"${result}\". Animation can look weird")
        }
        return result
    }

    /**
     * Walk clips scale by the actor's walkScale only on track 0, rotation clips scale by
     * rotationScale on any track, and every other clip plays at 1.
     */
    open fun getSpeedFactor(
        trackIndex: Int,
        name: String,
    ): Float = if (name.startsWith("walk/") && trackIndex == 0) actor.walkScale else if (name.startsWith("rotation/")) rotationScale else 1f

    open fun onSetIndex(index: Int) {}

    /**
     * The union of the walk and run names from buildAnimationNames; getTurnAnimationNames uses it
     * to decide whether a turn clip is needed.
     */
    open val walkRunAnimations: Set<String>
        get() = buildAnimationNames("walk") + buildAnimationNames("run")

    /**
     * Clears trackPairs, so pairs registered under the previous state stop being synced in
     * onUpdate.
     */
    open fun onSetState(cmd: ActorCommand) {
        if (Config.isDebug) {
            if (debugLogging || actor.isDebug) info("===${actor.name}.setState \"${cmd.describe()}\"")
        }
        trackPairs.clear()
    }

    /**
     * Ancestors answer first, nearest parent first, and any answer other than PASS wins; this
     * script's rejectActivity is used only when every ancestor passes.
     */
    fun handleActivity(activity: String): ActivityResult {
        val parent = parentScript
        if (parent is ActorScript) {
            val parentResult = parent.handleActivity(activity)
            // A parent that keeps the default rejectActivity returns REJECT, so the child never
            // gets to decide.
            if (parentResult != ActivityResult.PASS) return parentResult
        }
        return rejectActivity(activity)
    }

    open fun runOrCallback(immediate: Boolean, nextAnim: String, lambda: () -> Unit) {
        lambda()
    }

    /**
     * Stopping spreads up to every ActorScript ancestor before this script's own queue is stopped.
     */
    fun stopScript() {
        stopRequested = true
        val parent = parentScript
        if (parent is ActorScript) parent.stopScript()
        val currentCommand = commandQueue.currentCommand
        currentCommand.interrupt()
        // The queue is cleared before enqueueStop, so the StopCommand added next is not wiped with
        // the rest.
        commandQueue.clear()
        enqueueStop()
    }

    /**
     * Always calls playTransitionTracks with append = true; a NaN timeScale is passed through
     * unchanged.
     */
    open fun runTransitionAnimations(
        cur: String,
        next: String,
        loop: Boolean,
        timeScale: Float = Float.NaN,
        onFinish: (Boolean) -> Unit = {},
    ): SpineTrackEntry? = playTransitionTracks(cur, next, loop, true, timeScale, onFinish)

    protected open fun onExitCleanup() {}

    protected open fun getTransitionAnimations(cur: String, next: String): Array<String>? = null

    protected open fun rejectActivity(activity: String): ActivityResult = ActivityResult.REJECT

    open fun onPreStart() {}

    val worldPosition: Vector2
        get() {
            return Vector2(actor.worldX, actor.worldZ).minus(offset)
        }

    /**
     * Plays next on track 0, with the transition clips from getTransitionAnimations in front of it
     * when appending.
     */
    protected fun playTransitionTracks(
        cur: String,
        next: String,
        loop: Boolean,
        append: Boolean,
        timeScale: Float,
        onFinish: (Boolean) -> Unit,
    ): SpineTrackEntry? {
        var result: SpineTrackEntry?
        var time = timeScale
        val tails = getTransitionAnimations(cur, next)
        val currentTrack = actor.trackEntries[0]
        // Detaches the current track-0 entry's listener first, so callbacks from the clip being
        // replaced do not fire.
        if (currentTrack != null) currentTrack.removeListener()

        // The tail chain is used only when the first tail exists in the skeleton; the others are
        // not checked.
        if (append && tails != null && spineObject.state.hasAnimation(tails[0])) {
            var isQueueFirst = false
            for (tail in tails) {
                trackManager.playOnTrack(0, AnimParams(tail, false, isQueueFirst, false, 0.0f, time))
                isQueueFirst = true
                // The first tail gets false in the third AnimParams slot and the caller's
                // timeScale; every later tail and next get true and 0.04.
                time = 0.04f
            }
            result = trackManager.playOnTrack(0, AnimParams(next, loop, isQueueFirst, false, 0.0f, time))
            onFinish.invoke(true)
        } else {
            // onFinish runs only when transition clips were returned, with false when appending
            // and true otherwise.
            if (tails != null) onFinish.invoke(!append)
            // While not appending, transitioning stays true for the playOnTrack call, so
            // getTransitionTime returns 0 during it.
            transitioning = !append
            result = trackManager.playOnTrack(0, AnimParams(next, loop, false, false, 0.0f, time))
            transitioning = false
        }
        return result
    }

    /**
     * Returns 0.25 for ordinary changes and 0 for the cases below; for example, with default
     * "walk", a cur of "walk/turn_flip_l" gets 0.
     */
    open fun getTransitionTime(cur: String, next: String): Float {
        if (transitioning) return 0.0f
        if (cur == "") return 0.0f

        val isFlipVariant = cur.startsWith(actor.defaultAnimation + "/") && cur.contains("_flip_")
        if (isFlipVariant) return 0.0f

        val bothRotations = cur.startsWith("rotation/") && next.startsWith("rotation/")
        if (bothRotations) return 0.0f

        return 0.25f
    }

    /**
     * Tests bits after an Int to UInt conversion; with flags 0b0110, hasFlag(4) is true and
     * hasFlag(1) is false.
     */
    fun hasFlag(flag: Int): Boolean = (flag.toUInt() and this.flags) != 0u

    fun toImageSpace(posWS: Vector2): Vector2 {
        // Keeps the depth positive before projecting; the caller's vector is changed in place.
        if (posWS.y < 1e-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.y}. worldZ=${actor.worldZ}")
            posWS.y = 1e-6f
        }
        return landscapeView.getProjector().project(Vector3(posWS.x, 0.0f, posWS.y))
    }

    fun toImageSpace(posWS: Vector3): Vector2 {
        if (posWS.z < 1e-6f) {
            severe("${actor.name}.toImageSpace() z is too small: ${posWS.z}. worldZ=${actor.worldZ}")
            posWS.z = 1e-6f
        }
        return landscapeView.getProjector().project(posWS)
    }

    open fun onDirectionChanged(isOnStart: Boolean) {}

    /**
     * The projected difference between two world points; the same world distance gives different
     * image deltas at different depths.
     */
    fun getImageDelta(srcWS: Vector2, dstWS: Vector2): Vector2 = toImageSpace(dstWS).minus(toImageSpace(srcWS))

    /**
     * A turn clip is offered only when both names belong to the walk or run set, and it uses the
     * current default gait.
     */
    open fun getTurnAnimationNames(cur: String, next: String): Array<String>? {
        if (walkRunAnimations.contains(cur) && walkRunAnimations.contains(next)) return arrayOf("${actor.defaultAnimation}/turn")
        else return null
    }

    fun enqueueCallback(callback: (ActorScript) -> Unit) {
        commandQueue.addCommand(CallbackCommand(callback))
    }

    fun stopMovement() {
        actor.resetActor()
    }

    fun enqueueCommand(cmd: ActorCommand) {
        commandQueue.addCommand(cmd)
    }

    /**
     * onStopping runs before the StopCommand is queued, so a subclass can still queue commands
     * that run ahead of the stop.
     */
    protected open fun enqueueStop() {
        onStopping()
        enqueueCommand(StopCommand())
    }

    protected fun teleportTo(worldX: Float, worldZ: Float) {
        stopMovement()
        actor.worldX = worldX
        actor.worldZ = worldZ
    }

    /**
     * Unlike placeAtNode, this does not reset the actor first, so its movement state is kept.
     */
    fun setPositionToNode(index: Int, offsetX: Float = 0f, offsetZ: Float = 0f) {
        val pos = nodes.getNode(index).position
        actor.worldX = pos.x + offsetX
        actor.worldZ = pos.y + offsetZ
    }

    /** Places the actor at node [index], shifted by the offsets. */
    fun placeAtNode(index: Int, offsetX: Float = 0f, offsetZ: Float = 0f) {
        stopMovement()
        val pos = nodes.getNode(index).position
        actor.worldX = pos.x + offsetX
        actor.worldZ = pos.y + offsetZ
    }

    protected fun placeAtNodeWithOffset(index: Int, offset: Vector2) {
        placeAtNode(index, offset.x, offset.y)
    }

    fun enqueuePlayAnimation(name: String, looped: Boolean = false, blendless: Boolean = false) {
        commandQueue.addCommand(PlayAnimationAction(name, looped, blendless))
    }

    /**
     * Same as enqueuePlayAnimation, but the action's startTime is set to 0 before it is queued.
     */
    fun addPlayAnimationBlendless(name: String, looped: Boolean = false, blendless: Boolean = false) {
        commandQueue.addCommand(PlayAnimationAction(name, looped, blendless).apply { startTime = 0.0f })
    }

    /**
     * The delay goes to DelayCommand as an Int, so values beyond Int range wrap.
     */
    fun enqueueDelay(millisecond: Long) {
        commandQueue.addCommand(DelayCommand(millisecond.toInt()))
    }

    fun enqueueScript(script: Script, l: ((Script) -> Unit)? = null) {
        commandQueue.addCommand(RunScriptAction(script, l))
    }

    /**
     * Goes through commandQueue.insertCommand rather than addCommand.
     */
    fun insertCallback(callback: (ActorScript) -> Unit) {
        insertCommand(CallbackCommand(callback))
    }

    fun insertCommand(cmd: ActorCommand) {
        commandQueue.insertCommand(cmd)
    }

    /**
     * Sets the gait and speed together so that isRunMode and the movement speed agree.
     */
    fun switchToRun() {
        actor.defaultAnimation = "run"
        speed = actor.runRange
    }

    fun switchToWalk() {
        actor.defaultAnimation = "walk"
        speed = actor.walkRange
    }

    /**
     * Roughly distance divided by speed, measured against the root script's queue; it is 0 when
     * the root is not running a MoveAction.
     */
    val pursuitFactor: Float
        get() {
            val root = findRootScript()
            val cur = root.commandQueue.currentCommand as? MoveAction ?: return 0f
            // Aims at the last MoveAction queued, or at the current one when no other is found.
            val tgt = (root.commandQueue.lastCommandOfType(MoveAction::class) as MoveAction? ?: cur).getTargetPosition(this)
            val delta = tgt.minus(worldPosition)
            val dist = sqrt(delta.lengthSquared())
            var speed = movementController.velocity.length()
            // With no velocity, half the actor's currentSpeed is used, times 1.35 under inertia:
            // 100 gives 50, then 67.5.
            if (abs(speed) < 1e-6f) {
                speed = actor.currentSpeed * 0.5f
                if (movementController.inertiaMode == IxriTix.InertiaMode.INERTIA) speed *= 1.35f
            }
            if (abs(speed) < 1e-6f) return 0f
            // Example: distance 135, turnSpeed 1, speedScale 1 and speed 67.5 give 2.0.
            return dist / (actor.turnSpeed * speedScale * speed)
        }

    protected fun addApproach(data: ApproachData) {
        approaches.add(data)
    }

    open fun getAnimationAngle(anim: String, trackTime: Float = 0f, trackDuration: Float = 1f): Int = 0

    open val speedScale: Float get() = baseSpeedScale

    protected fun loadSkeletonFromAtlas(
        atlasName: String,
        skeletonName: String,
        defAnimation: String,
        atlasScale: Float,
        onLoaded: (IxriTix) -> Unit,
    ): IxriTix {
        // The actor must have a name; checkNotNull throws otherwise.
        val reg = gameContext.builder
        val name = checkNotNull(actor.name)
        return reg.createIxriTix(name, skeletonName, atlasName, defAnimation, atlasScale, onLoaded)
    }

    /** Loads a prop skeleton for this actor (atlas of the actor's name). */
    fun loadSkeleton(
        skeletonName: String,
        defAnimation: String,
        atlasScale: Float,
        onLoaded: (IxriTix) -> Unit = {},
    ): IxriTix {
        // The actor's own name doubles as the atlas name.
        val name = requireNotNull(actor.name)
        return loadSkeletonFromAtlas(name, skeletonName, defAnimation, atlasScale, onLoaded)
    }

    fun getAngleByTrack(track: SpineTrackEntry): Int {
        // A track without an animation name gives 0 without calling getAnimationAngle.
        return getAnimationAngle(track.animationName ?: return 0, track.trackTime, track.trackDuration)
    }

    /**
     * beforeStart, onPreStart and doInit run in that order before the "appear" event is posted to
     * the shared event queue.
     */
    override fun onStart() {
        beforeStart()
        onPreStart()
        doInit()
        scriptQueue.post(EventQueue.Event("appear", this))
    }

    /**
     * A child that ends without success cancels this script only if the actor has cancelOnFail
     * set.
     */
    override fun onSubScriptFinish(subScript: Script) {
        super.onSubScriptFinish(subScript)
        if (!subScript.isSuccess && actor.cancelOnFail) {
            cancel()
        }
    }

    /**
     * Undoes onRun's direction subscription and track listeners before the end hooks run, so no
     * callbacks reach a finished script.
     */
    override fun onFinish() {
        super.onFinish()
        if (Config.isDebug || Config.isTesting) info("[${landscapeView.getLandscapeInfo().name}] finish script: ${scriptId}")
        actor.onDirectionChange.remove(::onActorDirectionChange)
        for (entry in actor.trackEntries) {
            entry?.removeListener()
        }
        // An unfinished pair scenario is cancelled; a finished one is left as it is.
        val command = currentCommand
        if (command != null && !command.isFinished()) {
            currentCommand?.cancel()
        }
        approaches.clear()
        traceContainer?.dispose()
        runEndHooks()
    }

    /**
     * Cancels the running command and resets the queue after the base cancel.
     */
    override fun cancel() {
        super.cancel()
        commandQueue.cancelCurrent()
        commandQueue.reset()
        // Clears scriptActive only while the actor still points at this script, so a script that
        // has taken over since is not affected.
        if (actor.script == this) {
            actor.scriptActive = false
        }
    }

    open fun trigger() {
        onTrigger()
    }

    protected open fun onTrigger() {}

    protected fun teleportToPos(worldPos: Vector2) {
        teleportTo(worldPos.x, worldPos.y)
    }

    /**
     * True only while a MoveAction is current and the default gait is "run".
     */
    val isRunMode get() = commandQueue.currentType == MoveAction::class && actor.defaultAnimation == "run"

    /**
     * Takes the depth for the image row from the projector, then unprojects at that depth.
     */
    fun toWorldSpace(posIS: Vector2): Vector3 = toWorldSpaceHeight(posIS, landscapeView.getProjector().getDepth(posIS.y))

    /**
     * Takes the actor's direction once and then follows changes through onActorDirectionChange.
     */
    override fun onRun() {
        if (Config.isDebug || Config.isTesting) info("[${landscapeView.getLandscapeInfo().name}] run script: ${scriptId}")
        direction = actor.direction
        actor.onDirectionChange.add(::onActorDirectionChange)
    }

    fun injectAI(func: (ActorScript) -> Unit) {
        if (Config.isDebug) if (debugLogging || actor.isDebug) info("=== ${actor.name}: injectAI")
        ai = func
    }

    /**
     * Matches by equality with the stored function, so a different lambda object with the same
     * body does not match.
     */
    fun tryExtractAI(func: (ActorScript) -> Unit): Boolean {
        if (ai == func) {
            extractAI()
            return true
        }
        return false
    }

    /**
     * The cleanup and think hooks run while ai is still set; onAiExtracted runs after it is
     * cleared.
     */
    fun extractAI() {
        if (Config.isDebug) if (debugLogging || actor.isDebug) info("=== ${actor.name}: extractAI")
        onExitCleanup()
        runThinkHooks()
        ai = null
        onAiExtracted()
    }

    /**
     * Unprojects x and y separately at the given depth z, which becomes the third component.
     */
    fun toWorldSpaceHeight(posIS: Vector2, z: Float): Vector3 {
        return Vector3(landscapeView.getProjector().unprojectX(posIS.x, z), landscapeView.getProjector().unprojectY(posIS.y, z), z)
    }

    /**
     * A smooth bump over an ellipse: at (-1000, 650) r2 is 1 and the result is 25; at (-470, 650)
     * x is 1, r2 is 0 and the result is 0.
     */
    fun getFalloff(pos: Vector2): Float {
        val x = (pos.x + 1000.0f) / 530.0f
        val y = (pos.y - 650.0f) / 125.0f
        val r2 = max(1.0f - x * x - y * y, 0.0f)
        return r2 * r2 * (3.0f - r2 * 2.0f) * 25.0f
    }

    override fun onUpdate(dt: Long) {
        // Writes the actor and skeleton state to the log, then throws IllegalStateException
        // through error().
        if (actor.isDisposed || !spineObject.isLoaded || spineObject.handle == -1) {
            val l = Log.instance
            l.setBoolean("actor.isDisposed", actor.isDisposed)
            l.setBoolean("actor.isOnStage", actor.isOnStage)
            l.setBoolean("obj.isLoaded", spineObject.isLoaded)
            l.setBoolean("obj.isDisposed", spineObject.isDisposed)
            l.setString("obj.path", spineObject.path)
            l.setString("obj.skelHash", spineObject.skelHash)
            l.setInt("obj.handle", spineObject.handle)
            l.setString("name", actor.name)
            error("actor is disposed or obj is NOT loaded")
        }
        super.onUpdate(dt)
        actor.reattachActors()

        val dtS = dt / 1000f
        // dt arrives in milliseconds; elapsed grows in seconds scaled by Config.timeSpeed, so 16
        // ms at timeSpeed 2 adds 0.032.
        elapsed += Config.timeSpeed * dtS

        // Each script drives its own command queue; a parent waits meanwhile on the command that
        // runs its child (RunScriptAction).
        commandQueue.update(dtS)

        // Samples the last positions into the debug trace line, if there is one.
        sampleTimer += dt
        val trace = traceContainer
        // Samples every 200 ms and keeps the newest 30 positions, which covers about six seconds
        // of path.
        if (trace != null && sampleTimer >= 200) {
            positionHistory.add(worldPosition)
            if (positionHistory.size > 30) positionHistory.removeAt(0)
            sampleTimer = 0L
            val points = positionHistory.map { pos ->
                val projector = villageLandscape.getProjector()
                val imgX = projector.projectX(pos.x, pos.y)
                val imgY = projector.projectY(0.0f, pos.y)
                Vector2(imgX, imgY)
            }.toTypedArray()
            trace.setPoints(points)
            // Alpha grows with the index, so older points fade; index 0 is transparent and index
            // 29 of 30 is about 0.98.
            trace.setColors(Array(positionHistory.size) { Color(1.0f, 0.5f, 0.0f, sqrt(it.toFloat() / positionHistory.size)) })
        }

        // Each paired entry whose first member is the current track-0 entry takes that entry's
        // trackTime, which keeps overlay tracks in step with the main clip.
        val mainTrack = spineObject.state.getCurrent(0)
        if (mainTrack != null) {
            for ((prev, cur) in trackPairs) {
                if (prev == mainTrack) cur.trackTime = prev.trackTime
            }
        }

        updateApproaches()

        // Frame hooks run only while the base Script reports isRunning, after the queue, the trace
        // and the approaches are updated.
        if (isRunning) runFrameHooks(dt)

        // Called last each frame, after every other update has read the actor's state.
        actor.resetPhase()
    }

    val scriptQueue get() = gameContext.eventQueue

    /**
     * Everything that gameContext offers comes through the landscape view's current
     * VillageLandscape; the cast throws for any other landscape type.
     */
    val gameContext get() = villageLandscape.life

    val navigation get() = gameContext.navigation

    val villageLandscape: VillageLandscape get() = landscapeView.getLandscape() as VillageLandscape

    /** The AI that refills the queue when it runs empty; without one, [onExit] runs. */
    var aiEnabled = true

    /** The queue ran empty and no AI refills it: the script decides what comes next. */
    open fun onExit() {
        onExitCleanup()
        runThinkHooks()
    }

    /** Ends the script. */
    open fun onStop() {
        finish()
    }

    override fun doStart() {
        runStartHooks()
    }

    /** True once the script's actor is disposed. */
    val disposed get() = actor.isDisposed()

    fun getAnimationAngleForTrack(track: SpineTrackEntry) = getAngleByTrack(track).toFloat()

    /**
     * Kept on the actor, not in the script, so every script driving this actor sees the same
     * value.
     */
    var direction: Int
        get() = actor.direction
        set(value) {
            actor.direction = value
        }

    /** Plays the script's animations [value] times as fast (screenshot and video tracks). */
    fun setSpeedScale(value: Int) {
        // Whole multiples only; pursuitFactor divides by this scale.
        baseSpeedScale = value.toFloat()
    }

    /** Start stage: the script queues its first commands. */
    protected open fun onEnter() {}

    /** The start stage that runs [onEnter]; grandpa's scenes run it first of all (GrandpaBase). */
    protected open fun enterStage() = onEnter()

    // Lifecycle hooks
    //
    // The script's stages, with the hooks that run in each; the subclasses override the hooks
    // under these names (GrandpaBase adds grandpa's own: enter, onSetup, subscribeInteractionRequest,
    // updateSound, advance, onIdle, createSequence, onDispose, removeItems).
    // - start (Script.start): onStart runs beforeStart, onPreStart (load the props) and doInit (set up
    //   before the first commands); onRun follows the actor's direction; doStart runs runStartHooks:
    //   onActivate, onInit, beginScript, initActions, onPlace, onUpdate(), updateGoTarget (they
    //   queue the first commands), enterStage (onEnter), then subscribeEvents, registerListeners,
    //   registerEvents;
    // - every frame (onUpdate(dt), dt in ms, while running): the queue, then runFrameHooks: onTick(dt),
    //   doTick(dt), onFrame(dt);
    // - the queue ran empty and no AI refills it (onExit), or the AI was extracted (extractAI):
    //   onExitCleanup, then runThinkHooks: doThink, planNext, selectNextCommands, onTick(); after an
    //   extraction also onAiExtracted;
    // - end (finish or cancel, onFinish): runEndHooks: onDeactivate, doFinish, cleanup, doDispose,
    //   onLeave, onStopped, onPrepare, onRemove, removeView, unregisterEvents, unregisterListeners.

    private fun runStartHooks() {
        // The order is fixed: the first commands are queued before enterStage, and the
        // subscriptions come last.
        onActivate()
        onInit()
        beginScript()
        initActions()
        onPlace()
        // This is the no-argument hook, not the per-frame onUpdate(dt).
        onUpdate()
        updateGoTarget()
        enterStage()
        subscribeEvents()
        registerListeners()
        registerEvents()
    }

    private fun runFrameHooks(dt: Long) {
        // dt stays in milliseconds here, unlike the seconds passed to the queue.
        onTick(dt)
        doTick(dt)
        onFrame(dt)
    }

    private fun runThinkHooks() {
        // Shared by onExit and extractAI; ends with the no-argument onTick, not the per-frame one.
        doThink()
        planNext()
        selectNextCommands()
        onTick()
    }

    private fun runEndHooks() {
        // Called from onFinish, so it runs on both finish and cancel.
        onDeactivate()
        doFinish()
        cleanup()
        doDispose()
        onLeave()
        onStopped()
        onPrepare()
        onRemove()
        removeView()
        unregisterEvents()
        unregisterListeners()
    }

    /** Start: set up before the first commands (listeners, props), right after onPreStart. */
    protected open fun doInit() {}

    /** Start: the script takes over the actor (marks its activity). */
    protected open fun onActivate() {}

    /** Start: the script queues its first commands. */
    protected open fun onInit() {}

    /**
     * Start hook, run after onInit and before initActions.
     */
    protected open fun beginScript() {}

    protected open fun initActions() {}

    protected open fun beforeStart() {}

    protected open fun onPlace() {}

    protected open fun onUpdate() {}

    protected open fun updateGoTarget() {}

    /** Start: the script subscribes to the events it handles. */
    protected open fun subscribeEvents() {}

    protected open fun registerListeners() {}

    protected open fun registerEvents() {}

    /** Every frame while the script runs; [dt] in milliseconds. */
    protected open fun onTick(dt: Long) {}

    protected open fun doTick(dt: Long) {}

    protected open fun onFrame(dt: Long) {}

    /** The queue ran empty: the script decides what comes next. */
    protected open fun doThink() {}

    protected open fun planNext() {}

    protected open fun selectNextCommands() {}

    /**
     * Think hook, distinct from onTick(dt), which runs every frame.
     */
    protected open fun onTick() {}

    /** The AI that a pair scene injected was taken back. */
    protected open fun onAiExtracted() {}

    /** End: the script gives the actor back (clears its activity). */
    protected open fun onDeactivate() {}

    /** End: the script releases its props, listeners and events. */
    protected open fun doFinish() {}

    protected open fun cleanup() {}

    protected open fun doDispose() {}

    protected open fun onLeave() {}

    protected open fun onStopped() {}

    protected open fun onPrepare() {}

    protected open fun onRemove() {}

    protected open fun removeView() {}

    protected open fun unregisterEvents() {}

    protected open fun unregisterListeners() {}
}
