/*
 * Runs Grandpa's visit to the apple tree by filling the command queue in onRun and then letting
 * each queued command drive its own animations. The queue holds the walk to node 8, 2 or 3 kicks,
 * a season-dependent set of shakes and, in summer, collecting the apples and then juggling or
 * eating them. TreeAnimationAction and MegaShakeAction each start a Grandpa animation and a
 * matching tree animation on track 0, and each ends once both have finished. An extra tree
 * skeleton is loaded in onPreStart, shown for some autumn and winter actions, kept under Grandpa
 * every frame, and faded out once onExitCleanup sets fadingEnabled. A "rain" event, subscribed
 * after the queue is built, drops the remaining commands and sends Grandpa home under an umbrella.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import events.EventQueue
import app.ixritix.IxriTix
import app.color.ColorTransform
import geom.Easing
import geom.Vector2
import geom.Vector3
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Apple-tree mini-scenario for Grandpa.
 *
 * Grandpa walks to the tree, kicks it or shakes it, and in summer collects the apples
 * and then juggles or eats them. The exact animations depend on the current season.
 */
class GrandpaAppleTreeScene(actor: IxriTix) : GrandpaBase("grandpa_apple_tree", actor),
    EventQueue.EventListener {

    /** While set, the extra tree fades out in [onUpdate]. */
    private var fadingEnabled: Boolean = false
    /**
     * Extra tree skeleton loaded in onPreStart; it is null before that, so every use goes through
     * a null check or a safe call.
     */
    private var treeActor: IxriTix? = null

    /** Grandpa's animations for the tree actions. */
    private val grandpaAnims: Array<String> = arrayOf(
        "mini_scene/kick_the_apple_tree",
        "apple/shake_apple_tree",
        "apple/shake_apple_tree_mega",
        "apple/juggle apples",
        "mini_scene/look_in_the_sky",
        "mini_scene/kick_the_winter_tree",
        "mini_scene/shake_winter_tree_mega",
        "apple/collection",
        "apple/eat"
    )

    /**
     * Only these season ids allow the light shake in the autumn/summer loop and the
     * collect-then-juggle-or-eat ending.
     */
    private val summerSeasons: List<String> = listOf("summer")

    /** Animations of the apple tree. */
    private val animationNames: Array<String> = arrayOf(
        "kick_apple_tree",
        "shake_apple_tree",
        "shake_apple_tree_mega",
        "shake_apple_tree_mega2",
        "kick_autumn_tree",
        "shake_autumn_tree_mega",
        "kick_winter_tree",
        "shake_winter_tree_mega",
        "idle"
    )

    /** Maps an action index to Grandpa's animation index, season adjusted. */
    private fun resolveSeasonIndex(index: Int): Int {
        // Winter swaps index 0 (kick) for 5 and index 2 (mega shake) for 6, which are the winter
        // animations in grandpaAnims; every other index passes through unchanged.
        var idx = index
        // Outside winter nothing is remapped, so in autumn action 0 still plays grandpaAnims[0],
        // "mini_scene/kick_the_apple_tree".
        if (idx == 0) {
            if (villageLandscape.context.season.id == "winter") idx = 5
        } else if (idx == 2) {
            if (villageLandscape.context.season.id == "winter") idx = 6
        }
        return idx
    }

    /** Spine object of the tree actor. */
    private val treeSpineObject: SpineObject
        get() = findTreeActor().spineObject

    /**
     * The unchecked cast throws if the container has no IxriTix child named "tree_spn", so
     * treeSpineObject can only be read once that child exists.
     */
    private fun findTreeActor(): IxriTix =
        container.getChildByName("tree_spn") as IxriTix

    private fun findExtraTreeSpine(): SpineObject? = treeActor?.spineObject

    /** Index into [winterAnimations] for the extra tree, or -1 when it is not shown. */
    private fun getExtraTreeIndexFor(index: Int): Int {
        // Example: in winter action 1 gives 0, so the extra tree plays "kick_winter_tree" even
        // during a normal shake. In autumn action 2 gives 1, "shake_autumn_tree_mega". In summer
        // every action gives -1 and the extra tree is left alone.
        return when (index) {
            0 -> if (villageLandscape.context.season.id == "winter") 0 else -1
            1 -> if (villageLandscape.context.season.id == "winter") 0 else -1
            2, 3 -> if (villageLandscape.context.season.id == "autumn") 1
            else if (villageLandscape.context.season.id == "winter") 2 else -1

            else -> -1
        }
    }

    /** Tree animation index for an action, season adjusted. */
    private fun getAnimationIndexFor(index: Int): Int {
        // Examples: in winter action 0 gives 6, "kick_winter_tree"; in autumn action 2 gives 5,
        // "shake_autumn_tree_mega". Action 1 always stays 1, "shake_apple_tree".
        var idx = index
        if (idx == 0) {
            idx = if (villageLandscape.context.season.id == "autumn") 4
            else if (villageLandscape.context.season.id == "winter") 6 else idx
        } else if (idx == 2 || idx == 3) {
            idx = if (villageLandscape.context.season.id == "autumn") 5
            else if (villageLandscape.context.season.id == "winter") 7 else idx
        }
        return idx
    }

    /**
     * For any of Grandpa's tree animations the rotation is "rotation/0" when z is true and none
     * otherwise; other animations defer to the base rule.
     */
    override fun findRotationAnim(walkAnim: String, z: Boolean): String? =
        if (grandpaAnims.contains(walkAnim)) {
            if (z) "rotation/0" else null
        } else {
            super.findRotationAnim(walkAnim, z)
        }

    /**
     * Juggling and eating start with a transition time of 0; every other switch uses the base
     * timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float =
        if (next == "apple/juggle apples" || next == "apple/eat") 0f
        else super.getTransitionTime(cur, next)

    /**
     * Undoes onRun's rain subscription and hides the extra tree, besides playing the "tree_shake"
     * sound effect.
     */
    override fun onExit() {
        super.onExit()
        gameContext.soundManager.playEffect("tree_shake")
        scriptQueue.unsubscribe(this)
        findExtraTreeSpine()?.let { it.isVisible = false }
    }

    override fun onEvent(event: Any) {
        // The cast throws if anything other than an EventQueue.Event is delivered.
        this.handleRainEvent(event as EventQueue.Event)
    }

    override fun onRun() {
        // With flag 1, Grandpa is placed at node 8 facing direction 1 and starts with action 4,
        // "look_in_the_sky". Action 4 is 3 or more, so it moves no tree. Otherwise he comes out of
        // the house and walks to node 8.
        if (hasFlag(1)) {
            direction = 1
            placeAtNode(8, 0f, -1f)
            enqueueCommand(TreeAnimationAction(4))
        } else {
            addHomeOutSpawn()
            // Grandpa stretches first only when he is tired and holds nothing.
            if (moodState.isTired && !human.hasItemInHand()) {
                enqueueCommand(StretchAnimation())
            }
            enqueueCommand(RouteToNodeAction(8))
        }

        // The upper bound of nextInt is exclusive and 0..revCount is inclusive, so revCount is 1
        // or 2 and Grandpa kicks 2 or 3 times. Each kick may be followed by a look at the sky.
        val revCount = random.nextInt(1, 3)
        for (i in 0..revCount) {
            enqueueCommand(TreeAnimationAction(0))
            if (random.nextBoolean()) {
                enqueueCommand(TreeAnimationAction(4))
            }
        }

        if (villageLandscape.context.season.id == "winter") {
            // Hide the tree fruits for the winter tree.
            treeSpineObject.setSlotColorTransform("apple_1", ColorTransform.fromAlpha(0f))
            treeSpineObject.setSlotColorTransform("apple_2", ColorTransform.fromAlpha(0f))
            // Winter: moveCount is 1 or 2, so there are 2 or 3 plain shakes (action 1), then one
            // mega shake (action 2).
            val moveCount = random.nextInt(1, 3)
            for (i in 0..moveCount) {
                enqueueCommand(TreeAnimationAction(1))
            }
            enqueueCommand(TreeAnimationAction(2))
        } else if (villageLandscape.context.season.id in listOf("spring", "naked")) {
            treeSpineObject.setSlotColorTransform("apple_1", ColorTransform.fromAlpha(0f))
            treeSpineObject.setSlotColorTransform("apple_2", ColorTransform.fromAlpha(0f))
        } else {
            // moveCount 3..5 gives 4 to 6 moves. Outside summer a roll of 0 becomes 1, so autumn
            // gets TreeAnimationAction(2) two times in three and MegaShakeAction one time in
            // three.
            val moveCount = random.nextInt(3, 6)
            for (i in 0..moveCount) {
                var moveIdx = random.nextInt(3)
                if (moveIdx == 0 && villageLandscape.context.season.id !in summerSeasons) {
                    moveIdx = 1
                }
                when (moveIdx) {
                    0 -> enqueueCommand(TreeAnimationAction(1))
                    1 -> enqueueCommand(TreeAnimationAction(2))
                    2 -> enqueueCommand(MegaShakeAction())
                }
            }
            if (villageLandscape.context.season.id in summerSeasons) {
                // Summer: collect the apples, then juggle or eat them.
                enqueueCommand(TreeAnimationAction(7))
                if (random.nextBoolean()) {
                    enqueueCommand(TreeAnimationAction(3))
                } else {
                    enqueueCommand(TreeAnimationAction(8))
                }
            }
        }

        // Announce the tree shake to the event listeners.
        scriptQueue.post(
            EventQueue.Event("tree_shake", this, broadcast = true)
        )
        // The rain subscription made here is removed again in onExit.
        super.onRun()
        scriptQueue.subscribe("rain", this)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // Example: dt 16 lowers the alpha by 16/1000/12, about 0.0013, so a full alpha of 1 takes
        // a total dt of 12000 to reach 0.
        val scaledDt = dt / 1000f
        val spine = findExtraTreeSpine()
        if (fadingEnabled && spine != null) {
            spine.alpha = spine.alpha - scaledDt / 12f
        }
    }

    override fun onExitCleanup() {
        // The fade starts as the walk home is queued, so the extra tree vanishes while Grandpa
        // goes to node 2, waits for the door and goes in.
        fadingEnabled = true
        enqueueCommand(RouteToNodeAction(2))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        enqueueCommand(FinishBehavior())
    }

    override fun onPreStart() {
        super.onPreStart()
        playUmbrellaAnimation()
        // The extra tree starts on winterAnimations[2] with 1f passed as the last argument; start
        // later shows it and changes its animation.
        treeActor = loadSkeleton("tree_add", winterAnimations[2], 1f)
    }

    fun handleRainEvent(event: EventQueue.Event) {
        if (event.name == "rain") {
            // Only events named "rain" have any effect; other events return without changing the
            // queue.
            val ignoredTypes = listOf(
                GrandpaActor.GrandpaArrivalState::class,
                FinishBehavior::class
            )
            // Rain is ignored while Grandpa is arriving or finishing. Otherwise the current
            // command is stopped, the rest of the scene dropped, and he goes home under the
            // umbrella.
            if (ignoredTypes.contains(commandQueue.currentType)) return
            // The umbrella is closed after reaching node 2 and before the door wait, then the same
            // home-in and finish steps as onExitCleanup follow.
            commandQueue.interruptAll()
            enqueueCommand(UmbrellaOpenAnimation())
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(UmbrellaCloseAnimation())
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }

    // --- Inner Actions -------------------------------------------------------

    inner class TreeAnimationAction(private val animationIndex: Int) : ActorCommand() {
        /**
         * The label is built once from the action index and returned by describe.
         */
        private val label = "action($animationIndex)"

        override fun describe(): String = label

        /**
         * Each frame eases Grandpa toward node 8, using the node's second component minus 1 as z
         * at rate 2. It also scales the velocity by 0.7 (for example 1 becomes 0.7, then 0.49), so
         * any leftover motion dies out.
         */
        override fun update(dt: Float) {
            val target = nodes.getNode(8).position
            actor.worldX = Easing.approach(target.data[0], actor.worldX, dt, 2f)
            actor.worldZ = Easing.approach(target.data[1] - 1f, actor.worldZ, dt, 2f)
            val v = this@GrandpaAppleTreeScene.movementController.velocity
            this@GrandpaAppleTreeScene.movementController.velocity =
                Vector3(v.data[0] * 0.7f, v.data[1] * 0.7f, v.data[2] * 0.7f)

            // returnToIdle is passed to moveUntil as the end check for this action.
            moveUntil(dt, ::returnToIdle)

            val treeAct = treeActor
            if (treeAct != null) {
                treeAct.worldX = actor.worldX
                treeAct.worldY = actor.worldY
                // The extra tree stays one z unit behind Grandpa, matching the -1 offset used for
                // Grandpa against the node.
                treeAct.worldZ = actor.worldZ - 1f
            }
        }

        /**
         * Returns true only when Grandpa's track 0 and the tree's track 0 are each either empty or
         * complete. At that point the tree is switched to a looping "idle"; until then it returns
         * false.
         */
        private fun returnToIdle(): Boolean {
            val track0 = actor.trackEntries[0]
            val entry = treeSpineObject.state.getCurrent(0)
            if (track0 == null || track0.isComplete) {
                if (entry == null || entry.isComplete) {
                    treeSpineObject.setAnimation(0, animationNames[8], true, false)
                    return true
                }
            }
            return false
        }

        /**
         * Zeroes the x and z velocity in place and leaves y alone. It then plays the
         * season-resolved Grandpa animation once on track 0 and attaches a sound listener by
         * index: 0 and 5 kick, 1 shake, 2 mega shake. Other indices play without one.
         */
        override fun start() {
            val v = this@GrandpaAppleTreeScene.movementController.velocity
            val zero = Vector2(0f)
            v.data[0] = zero.data[0]
            v.data[2] = zero.data[1]

            val idx = resolveSeasonIndex(animationIndex)
            val trackEntry = trackManager.play(
                0,
                grandpaAnims[idx],
                false
            )
            when (idx) {
                0, 5 -> trackEntry?.setListener { state, evIdx, entry, ev ->
                    playKickSound(state, evIdx, entry, ev)
                }

                1 -> trackEntry?.setListener { state, evIdx, entry, ev ->
                    playShakeSound(state, evIdx, entry, ev)
                }

                2 -> trackEntry?.setListener { state, evIdx, entry, ev ->
                    playMegaShakeSound(state, evIdx, entry, ev)
                }
            }

            // Only actions 0 to 2 animate the trees; higher actions move Grandpa alone.
            if (animationIndex < 3) {
                val treeAnimIdx = getAnimationIndexFor(animationIndex)
                val treeEntry = treeSpineObject.setAnimation(
                    0,
                    animationNames[treeAnimIdx],
                    false,
                    false
                )
                treeEntry.setListener { state, evIdx, entry, ev ->
                    playTreeSound(state, evIdx, entry, ev)
                }

                // Example: in winter action 1 gives "shake_apple_tree" on the main tree and
                // "kick_winter_tree" on the extra tree, which is made visible and given Grandpa's
                // scale.
                val extraIdx = getExtraTreeIndexFor(animationIndex)
                if (extraIdx >= 0) {
                    treeActor?.isVisible = true
                    treeActor?.scale = actor.scale
                    findExtraTreeSpine()?.setAnimation(0, this@GrandpaAppleTreeScene.winterAnimations[extraIdx], false, false)
                }
            }
        }
    }

    /**
     * Indexed by getExtraTreeIndexFor: 0 winter kick, 1 autumn mega shake, 2 winter mega shake.
     */
    private val winterAnimations: Array<String> = arrayOf(
        "kick_winter_tree", "shake_autumn_tree_mega", "shake_winter_tree_mega"
    )

    /**
     * Works like TreeAnimationAction(2) in update, end check and extra-tree handling, but in
     * summer it plays "shake_apple_tree_mega2" on the tree instead of "shake_apple_tree_mega".
     */
    inner class MegaShakeAction : ActorCommand() {
        private val label = "shakeMega2"

        override fun describe(): String = label

        override fun update(dt: Float) {
            val target = nodes.getNode(8).position
            actor.worldX = Easing.approach(target.data[0], actor.worldX, dt, 2f)
            actor.worldZ = Easing.approach(target.data[1] - 1f, actor.worldZ, dt, 2f)
            val v = this@GrandpaAppleTreeScene.movementController.velocity
            this@GrandpaAppleTreeScene.movementController.velocity =
                Vector3(v.data[0] * 0.7f, v.data[1] * 0.7f, v.data[2] * 0.7f)

            moveUntil(dt, ::returnToIdleAfterMega)

            val treeAct = treeActor
            if (treeAct != null) {
                treeAct.worldX = actor.worldX
                treeAct.worldY = actor.worldY
                treeAct.worldZ = actor.worldZ - 1f
            }
        }

        // Same end check as returnToIdle: both tracks must be empty or complete before the tree
        // goes back to a looping idle.
        private fun returnToIdleAfterMega(): Boolean {
            val track0 = actor.trackEntries[0]
            val entry = treeSpineObject.state.getCurrent(0)
            if (track0 == null || track0.isComplete) {
                if (entry == null || entry.isComplete) {
                    treeSpineObject.setAnimation(0, animationNames[8], true, false)
                    return true
                }
            }
            return false
        }

        override fun start() {
            val v = this@GrandpaAppleTreeScene.movementController.velocity
            val zero = Vector2(0f)
            v.data[0] = zero.data[0]
            v.data[2] = zero.data[1]
            // Winter maps to grandpaAnims[6]; otherwise grandpaAnims[2].
            val idx = resolveSeasonIndex(2)
            val trackEntry = trackManager.play(
                0,
                grandpaAnims[idx],
                false
            )
            trackEntry?.setListener { state, evIdx, entry, ev ->
                playMegaShakeSound(state, evIdx, entry, ev)
            }
            // Autumn gives 5 and winter gives 7, as getAnimationIndexFor(2) does; any other season
            // gives 3, where getAnimationIndexFor(2) would give 2.
            val treeAnimIdx = if (villageLandscape.context.season.id == "autumn") 5
            else if (villageLandscape.context.season.id == "winter") 7 else 3
            val treeEntry = treeSpineObject.setAnimation(
                0,
                animationNames[treeAnimIdx],
                false,
                false
            )
            treeEntry.setListener { state, evIdx, entry, ev ->
                playTreeSound(state, evIdx, entry, ev)
            }
            // The extra tree uses the mapping of action 2: autumn or winter mega shake, or nothing
            // in other seasons.
            val extraIdx = getExtraTreeIndexFor(2)
            if (extraIdx >= 0) {
                treeActor?.isVisible = true
                treeActor?.scale = actor.scale
                findExtraTreeSpine()?.setAnimation(0, this@GrandpaAppleTreeScene.winterAnimations[extraIdx], false, false)
            }
        }
    }

    /** Sound event callback for the main tree animation: plays kick sound. */
    private fun playKickSound(
        state: SpineAnimationState,
        index: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        // Each sound handler reacts only when its second argument is 5 and the event is named
        // "snd"; it loads the clip and starts it.
        if (index == 5 && event == "snd") {
            val clip = stateInfo.loadSound("kick.ogg")
            stateInfo.startSound(clip)
        }
    }

    /**
     * Attached to the main tree's track entries in both actions, so it fires on the tree's events
     * rather than Grandpa's.
     */
    private fun playTreeSound(
        state: SpineAnimationState,
        index: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        if (index == 5 && event == "snd") {
            val clip = stateInfo.loadSound("kick2.ogg")
            stateInfo.startSound(clip)
        }
    }

    /**
     * Attached only to Grandpa's plain shake animation, grandpaAnims[1].
     */
    private fun playShakeSound(
        state: SpineAnimationState,
        index: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        if (index == 5 && event == "snd") {
            val clip = stateInfo.loadSound("treeshake.ogg")
            stateInfo.startSound(clip)
        }
    }

    /**
     * Attached to Grandpa's mega shake in TreeAnimationAction for index 2, and in MegaShakeAction
     * for both of its season variants.
     */
    private fun playMegaShakeSound(
        state: SpineAnimationState,
        index: Int,
        entry: SpineTrackEntry,
        event: String
    ) {
        if (index == 5 && event == "snd") {
            val clip = stateInfo.loadSound("treeshake2.ogg")
            stateInfo.startSound(clip)
        }
    }

    companion object
}
