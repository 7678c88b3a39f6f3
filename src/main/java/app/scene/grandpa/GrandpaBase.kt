package app.scene.grandpa

import app.action.ActorCommand
import app.action.PlayAnimationAction
import app.behavior.HeadTrackingActor
import app.behavior.ScriptHuman
import app.ixritix.IxriTix
import kotlin.random.Random

/**
 * Grandpa's script base: the ScriptHuman that every grandpa scene extends, as GrandmaBehavior is
 * grandma's. The id is the scene's ActivityRegistry key ("grandpa_..."), or "go" for the walks of
 * the pair scenes; the actor is grandpa's [GrandpaActor].
 *
 * Stages, in the order they run (the scenes override them under the names below):
 * - first of all [onEnter]: it clears what an earlier run left, then the base setup;
 * - load the props: [onPreStart];
 * - queue the first commands: [enterStage], which runs [enter], [onSetup] and
 *   [subscribeInteractionRequest];
 * - every frame: onUpdate(dt), which runs [updateSound] and [advance];
 * - the queue ran empty: onExitCleanup, by default [onIdle] and then [createSequence];
 * - the script ended: onFinish, which runs [onDispose] and [removeItems].
 */
abstract class GrandpaBase(id: String, actor: IxriTix) : ScriptHuman(id, actor as HeadTrackingActor) {

    /** Grandpa, the actor of this script. */
    val grandpa: GrandpaActor
        get() = actor as GrandpaActor

    /** Grandpa's mood, which the scenes read to pick stretches, loop counts and idles. */
    val moodState: GrandpaActor.MoodState
        get() = grandpa.moodState

    /** Gives grandpa back the colours of the scene's light after a scene tinted him. */
    fun restoreColors() = actor.updateColorTransform()

    /** A number from [from] to [to], both included. */
    protected fun Random.nextIntInRange(from: Int, to: Int) = nextInt(from, to + 1)

    /** What the scene keeps to itself while it runs: the actors it ignores, the places it claims. */
    val ignoredActors = ArrayList<Any>()

    /**
     * The new bits are added and the old ones kept: flags 1 with flag 4 gives 5.
     */
    fun setFlag(flag: Int) { flags = flags or flag.toUInt() }

    /** The stage the landscape is shown on. */
    val stage
        get() = landscapeView.getStage()

    /** The hour of the landscape's local time, with its fraction. */
    fun getLocalHour(): Float = grandpa.getLocalHour()

    // The stages (see the class comment).

    /** onEnter runs first of all: it clears what an earlier run of the scene left, then the base setup. */
    override fun onStart() {
        // onEnter runs before the base start, so leftovers are cleared before the base sets
        // anything up.
        onEnter()
        super.onStart()
    }

    override fun enterStage() {
        // The first commands are queued before onSetup and before the interaction subscription.
        enter()
        onSetup()
        subscribeInteractionRequest()
    }

    /** Queues the scene's first commands. */
    protected open fun enter() {}

    protected open fun onSetup() {}

    protected open fun subscribeInteractionRequest() {}

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        // If the base update left the script no longer running, this frame skips sound and
        // advance.
        if (!isRunning) return
        updateSound(dt)
        advance(dt)
    }

    /** Keeps the scene's held sounds panned to grandpa. */
    protected open fun updateSound(dt: Long) {}

    protected open fun advance(dt: Long) {}

    override fun onExitCleanup() {
        // onIdle runs before createSequence, so what it queues comes first.
        onIdle()
        createSequence()
    }

    /** The queue ran empty: queues what comes next. */
    protected open fun onIdle() {}

    protected open fun createSequence() {}

    override fun onFinish() {
        // The base finishes before the scene's own props, items and umbrella are released.
        super.onFinish()
        onDispose()
        removeItems()
        // The umbrella loaded for the way home goes with the scene.
        umbrella?.dispose()
    }

    /** The script ended: releases the scene's props, listeners and events. */
    protected open fun onDispose() {}

    protected open fun removeItems() {}

    /** The umbrella grandpa opens when rain sends him home; the scenes load it with their props. */
    private var umbrella: IxriTix? = null

    protected fun playUmbrellaAnimation() {
        // Each call loads a new skeleton and drops any earlier one; only the last is disposed in
        // onFinish.
        umbrella = loadSkeleton("umbrella", "animation", 1f)
    }

    /** Grandpa takes the umbrella in his right hand, opened over his head. */
    inner class UmbrellaOpenAnimation : ActorCommand() {
        override fun describe() = "umbrellaOpen"

        override fun start() {
            // Needs playUmbrellaAnimation first; until then umbrella is null here.
            human.attachItem(1, 0, "umbrella", umbrella, 0f, 1f)
            // Completes in the frame it starts, so the next command follows without a wait.
            complete()
        }
    }

    /** Grandpa puts the umbrella away. */
    inner class UmbrellaCloseAnimation : ActorCommand() {
        override fun describe() = "umbrellaClose"

        override fun start() {
            human.detachItem("umbrella")
            // Completes in the frame it starts.
            complete()
        }
    }

    /** Grandpa stretches where he stands, as he does after coming out when he feels like it. */
    class StretchAnimation : PlayAnimationAction("mini_scene/stretch")

    companion object {
        /**
         * The skins grandpa wears bare-headed and bare-chested: to sunbathe, to swim and for a
         * workout without headwear. "naked_flowers" is the only such skin the code names.
         */
        val bareSkins = listOf("naked_flowers")

        /**
         * The slots of grandpa's skeleton that are drawn only in his front view ("/0" clips): none
         * that the code names.
         */
        fun getFrontSlots(): List<String> = emptyList()
    }
}
