/*
 * Walks grandpa to a bench, seats him and keeps him busy according to variant: sitting idle (0),
 * guitar (1), balalaika (2) or reading (3). initActions queues the approach and sit commands,
 * subscribes to script events and posts a sticky "grandpa_bench" event. onExitCleanup either
 * queues another batch of variant activities or, once it is raining or elapsed passes the timeout,
 * queues the finish, get-up and walk-home sequence. onSceneEvent reshapes the command queue,
 * steers head tracking or answers interaction requests. The nested commands each play one track-0
 * animation and end through waitTrackThen, sharing guitarSound and bookOnTable with the scene.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.MoveAction.MoveMode
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.character.ActorScript
import app.character.Character
import app.dog.InteractiveDogScript
import events.EventQueue
import events.EventQueue.EventListener
import geom.Vector2
import app.behavior.HeadTrackingActor.HeadVariation
import app.util.MathUtil
import app.random.RandomSource
import app.sound.Sound
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import hashing.Hashing
import rs.lib.mp.gl.actor.GlActor
import rs.lib.mp.spine.SpineTrackEntry

class GrandpaBenchScene(actor: IxriTix, private val variant: Int) : GrandpaBase("grandpa_bench", actor), EventListener {
    /**
     * Set only by the "rain" event and never cleared here; once true, it blocks talking and makes
     * onExitCleanup take the go-home branch.
     */
    private var raining = false

    init {
        movementController.enabled = false
        this.actor.walkScale = 0.65f
        ignoredActors.add(gameContext.grandma)
    }


    inner class BookFearAction : ActorCommand() {
        private val name = "bookFear"
        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            val e: SpineTrackEntry? = actor.trackEntries[0]
            // bookOnTable guards the book_fall event so it fires once per play of the fear track,
            // on the first update whose track time reaches 121/30 ≈ 4.03 seconds; start clears
            // the flag for each new play.
            if (!bookOnTable && e != null && e.trackTime >= 121 / 30f) {
                bookOnTable = true
                scriptQueue.post(EventQueue.Event("book_fall", this@GrandpaBenchScene))
            }
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
            // worldZ is recomputed every frame as the second component of the projected position
            // plus 1, so it follows his position during the fear reaction.
            actor.worldZ = nodes.project(worldPosition).data[1] + 1
        }

        override fun start() {
            bookOnTable = false
            trackManager.play(0, "reading/reaction_fear", false)
        }
    }

    inner class BookSurpriseAction : ActorCommand() {
        private val name = "bookSurprise"
        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }

        override fun start() {
            // One of the two clips is picked at random and played at once, together with the
            // surprise animation.
            val s = MathUtil.randomItem(arrayOf("nu_i_nu", "yo_mayo"))
            stateInfo.playSound("ru/$s.ogg")
            trackManager.play(0, "reading/reaction_surprise", false)
        }
    }

    inner class BookLeafAction : ActorCommand() {
        private val name = "bookLeafThrough"
        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }

        override fun start() {
            // With a one-element array, randomItem always yields "leaf_through1"; the clip is
            // scheduled with a delay of 1200 and is not played at once.
            val s = MathUtil.randomItem(arrayOf("leaf_through1"))
            stateInfo.playVillageSoundLater(1200, "$s.ogg")
            trackManager.play(0, "reading/leaf_through", false)
        }
    }

    inner class SitAction : ActorCommand() {
        private val name = "sit"
        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }

        override fun start() {
            trackManager.play(0, "bench/bench_sit", false)
        }
    }

    inner class SleepAction : PlayAnimationAction("bench/bench_sleep") {
        private val name = "bench/bench_sleep"
        override fun describe(): String {
            return name
        }

        /**
         * The snore is started on each repetition, before the base class starts bench_sleep.
         */
        override fun start() {
            stateInfo.playSound("snore.ogg")
            super.start()
        }
    }

    inner class GetUpAction : ActorCommand() {
        private val name = "getup"
        override fun describe(): String {
            return name
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }

        override fun start() {
            // Replays bench/bench_sit through playOnTrack with AnimParams flags instead of
            // trackManager.play, so the get-up reuses the sit animation.
            trackManager.playOnTrack(0, AnimParams("bench/bench_sit", false, false, true))
        }
    }

    inner class AnimationAction(val actionName: String) : ActorCommand() {
        private val label = "action($actionName)"
        override fun describe(): String {
            return label
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            pushNearbyActors(dt)
        }

        override fun start() {
            // The music_play event is sticky. It stays in the queue until a finish action or
            // onDispose removes it.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                scriptQueue.post(EventQueue.Event("music_play", this@GrandpaBenchScene, isSticky = true))
            }

            // The null checks mean repeated guitar or balalaika loops reuse the looping sound
            // started by the first loop and do not stack new ones.
            if (guitarSound == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                guitarSound = stateInfo.playSound("village_guitar_loop.ogg", true)
            } else if (guitarSound == null && actionName == "balalayika/balalayka") {
                guitarSound = stateInfo.playSound("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                scriptQueue.remove("music_play")
                guitarSound?.dispose()
            }
            trackManager.play(0, actionName, false)
        }
    }

    /**
     * Grandpa sits on as he is for one frame while grandma leads the scene; the scene's next think
     * queues another wait until her part is over.
     */
    inner class WaitCommand : ActorCommand() {
        private var updates = 0

        override fun describe() = "wait"

        override fun update(dt: Float) {
            pushNearbyActors(dt)
            // The first update comes in the frame the command starts; it ends on the next one.
            if (++updates > 1) complete()
        }
    }

    /**
     * Because 0..n is inclusive, the loop queues n+1 SleepActions, e.g. 9 when n is 8, between the
     * start and finish animations.
     */
    private fun startSleep() {
        enqueueCommand(AnimationAction("bench/bench_sleep_start"))
        val n = random.nextIntInRange(8, 12)
        for (i in 0..n) {
            enqueueCommand(SleepAction())
        }
        enqueueCommand(AnimationAction("bench/bench_sleep_finish"))
    }

    /**
     * True during bench_sleep_start or any SleepAction; grandma's interaction request is accepted
     * only in this state.
     */
    private val isInSleep: Boolean
        get() {
            val c = commandQueue.currentCommand
            return c is AnimationAction && c.actionName == "bench/bench_sleep_start" || c is SleepAction
        }

    private var bookOnTable = true

    private val isFreeToTalk: Boolean
        // Not while a scene for two drives him (its AI).
        get() = variant == 0 && !raining && currentCommand == null && ai == null

    private var guitarSound: Sound? = null

    /**
     * Acts only while track 0 is playing sleep_start or sleep. He turns his head to the visitor
     * with 8000 passed to setHeadVariation, the current command is cancelled, and the sleep finish
     * is queued, followed by three plays of the first idle animation.
     */
    private fun reactToVisitor(visitor: GlActor) {
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(actor.trackNames[0])) {
            human.setHeadVariation(HeadVariation.TARGET, visitor, 8000)
            commandQueue.cancelCurrent()
            enqueueCommand(AnimationAction("bench/bench_sleep_finish"))
            enqueueCommand(AnimationAction(idleAnimations[0]))
            enqueueCommand(AnimationAction(idleAnimations[0]))
            enqueueCommand(AnimationAction(idleAnimations[0]))
        }
    }

    override fun onApproach(data: ActorScript.ApproachData) {
        // checkNotNull throws if the approach data carries no cached actor.
        val visitor = checkNotNull(data.cachedActor)
        if (visitor.name == "grandma") reactToVisitor(visitor)
    }

    override fun findRotationAnim(walkAnim: String, flip: Boolean): String? {
        // For bench/bench_sit the rotation is "rotation/0" only when flipped, and there is none
        // otherwise. Other walk animations use the base lookup.
        return if (walkAnim == "bench/bench_sit") if (flip) "rotation/0" else null else super.findRotationAnim(walkAnim, flip)
    }

    override fun allowsFlip(baseAnim: String): Boolean {
        if (baseAnim in noWalkAnimations) return false
        return super.allowsFlip(baseAnim)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Repeating the sit blends in 0.1 seconds, and the apple idle starts with no blend. Every
        // other pair uses the base timing.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        if (next == "bench/bench_idle_apple") return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Disposes the music loop, removes both sticky events this scene may have posted and stops
     * listening, so no event reaches a disposed scene.
     */
    override fun onDispose() {
        guitarSound?.dispose()
        super.onDispose()
        scriptQueue.remove("music_play")
        scriptQueue.remove("grandpa_bench")
        scriptQueue.unsubscribe(this)
    }

    override fun onEvent(o: Any) {
        // The cast throws ClassCastException if anything other than an EventQueue.Event is
        // delivered.
        onSceneEvent(o as EventQueue.Event)
    }

    override fun initActions() {
        direction = 1
        // The sitting offset: x comes from the bench controller for this actor, and y is fixed at
        // 65.
        val d = Vector2(gameContext.benchController.computeOffset(actor), 65f)
        // With flag 1 he is placed on node 34 at once. Otherwise he spawns at home, may stretch
        // when tired with empty hands, and walks to the same spot.
        if (hasFlag(1)) {
            placeAtNodeWithOffset(34, d)
        } else {
            addHomeOutSpawn()
            if (moodState.isTired && !human.hasItemInHand()) enqueueCommand(StretchAnimation())
            enqueueCommand(MoveAction(34, MoveMode.MOVE_OFFSET_EXACT).also {
                it.offset = d
            })
        }
        enqueueCommand(SitAction())
        // Variant 0 queues no start animation and simply sits.
        when (variant) {
            3 -> enqueueCommand(AnimationAction("reading/book_start"))
            2 -> enqueueCommand(AnimationAction("balalayika/balalayka_start"))
            1 -> enqueueCommand(AnimationAction("guitar/guitar_start"))
        }
        scriptQueue.subscribe("rain", this)
        scriptQueue.subscribe("appear", this)
        scriptQueue.subscribe("disappear", this)
        scriptQueue.subscribe("dog_bark", this)
        scriptQueue.subscribe("beware_road", this)
        scriptQueue.subscribe("interaction_request", this)
        addApproach(ActorScript.ApproachData("grandma", dist = 100f))
        // The event is posted after all subscriptions are in place.
        scriptQueue.post(EventQueue.Event("grandpa_bench", this, 0, true))
    }


    fun onSceneEvent(event: EventQueue.Event) {
        when (event.name) {
            "rain" -> {
                raining = true
                // Only queued AnimationActions named in sitAndIdleAnimations are dropped.
                // SleepAction and the Book* commands are not AnimationActions and stay queued.
                commandQueue.removeCommands { isIdleAction(it) }
                enqueueCommand(ModeCommand("run"))
            }

            "appear" -> {
                val e = checkNotNull(event.script)
                // Head tracking follows a tractor while it is on screen.
                if (e.actor.name == "tractor") human.setHeadVariation(HeadVariation.TARGET, e.actor)
            }

            "disappear" -> {
                val e = checkNotNull(event.script)
                // The head is reset only if it is still aimed at the tractor that left.
                if (e.actor.name == "tractor" && human.targetActor == e.actor) human.setHeadVariation(HeadVariation.RANDOM)
            }

            "dog_bark", "beware_road" -> reactToVisitor(checkNotNull(event.script?.actor))
            "interaction_request" -> {
                val e = checkNotNull(event.script)
                if (e.actor == gameContext.grandma) {
                    // Grandma gets 1 only if she is ready and he is asleep, otherwise 0.
                    scriptQueue.post(EventQueue.Event("interaction_response", this, if (gameContext.grandma.isReady() && isInSleep) 1 else 0))
                } else if (e.actor == gameContext.dog && e is InteractiveDogScript && e.human == Character.GRANDPA) {
                    scriptQueue.post(EventQueue.Event("interaction_response", this, if (isFreeToTalk) 1 else 0))
                }
            }
        }
    }

    override fun updateSound(dt: Long) {
        super.updateSound(dt)
        // Pan and volume of the music loop are updated on every sound tick.
        guitarSound?.let { stateInfo.applyPanAndVolume(it) }
    }

    override fun onExitCleanup() {
        // Balalaika sessions end after 30 of elapsed time and all other variants after 180.
        val timeOut = if (variant == 2) 30f else 180f
        if (!raining && !(elapsed > timeOut)) {
            when (variant) {
                0 -> {
                    // With this split, there is a 20% chance of sleep, 64% of a random numbered
                    // idle and 16% of the apple idle.
                    if (RandomSource.random.nextDouble() < 0.2f) {
                        startSleep()
                    } else {
                        val s = if (RandomSource.random.nextDouble() < 0.8f) MathUtil.randomItem(idleAnimations) else "bench/bench_idle_apple"
                        enqueueCommand(AnimationAction(s))
                    }
                }

                // The inclusive loop queues 8 to 11 rounds when the range gives 7 to 10. In each
                // round, nextInt(16) adds a fear reaction for 0, a surprise for 1–2, an extra page
                // turn for 3–4 and nothing for 5–15.
                3 -> for (i in 0..random.nextIntInRange(7, 10)) {
                    enqueueCommand(AnimationAction("reading/book_idle"))
                    enqueueCommand(BookLeafAction())
                    when (random.nextInt(16)) {
                        0 -> enqueueCommand(BookFearAction())
                        1 -> enqueueCommand(BookSurpriseAction())
                        2 -> enqueueCommand(BookSurpriseAction())
                        3 -> enqueueCommand(AnimationAction("reading/leaf_through"))
                        4 -> enqueueCommand(AnimationAction("reading/leaf_through"))
                    }
                }

                1 -> {
                    // The tune is chosen once per batch, so every loop in a batch plays the same
                    // one.
                    val s = if (RandomSource.random.nextDouble() < 0.5) "guitar/guitar" else "guitar/guitar2"
                    for (i in 0..random.nextIntInRange(2, 5)) {
                        enqueueCommand(AnimationAction(s))
                    }
                }

                2 -> for (i in 0..random.nextIntInRange(2, 5)) {
                    enqueueCommand(AnimationAction("balalayika/balalayka"))
                }
            }
        } else {
            when (variant) {
                2 -> enqueueCommand(AnimationAction("balalayika/balalayka_finish"))
                1 -> enqueueCommand(AnimationAction("guitar/guitar_finish"))
                3 -> enqueueCommand(AnimationAction("reading/book_finish"))
                // Variant 0 plays the sleep finish here whether or not he is sleeping.
                0 -> enqueueCommand(AnimationAction("bench/bench_sleep_finish"))
            }
            // He gets up, walks to node 2, waits for the door and goes in; FinishBehavior is
            // queued last.
            enqueueCommand(GetUpAction())
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        }
    }

    companion object {
        /**
         * Must hold at least three names, since indexes 0–2 are read below.
         */
        private val idleAnimations = Hashing.numberedNames("bench/idle_", 3, 1)
        val sleepReactionAnimations = arrayOf(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )
        /**
         * Used only by isIdleAction to decide which queued animations the rain drops.
         */
        private val sitAndIdleAnimations = arrayOf(
            "bench/bench_sit", idleAnimations[0], idleAnimations[1], idleAnimations[2], "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken", "bench/bench_sleep", "balalayika/balalayka", "guitar/guitar", "guitar/guitar2", "reading/book_idle",
            "reading/reaction_fear", "reading/reaction_surprise"
        )
        /**
         * allowsFlip returns false for any of these, so no flip happens during sleep, reading or
         * reactions.
         */
        private val noWalkAnimations = arrayOf(
            "bench/bench_sleep_start", "bench/bench_sleep_finish", "bench/bench_sleep", "reading/book_idle",
            "reading/reaction_fear", "reading/reaction_surprise", "reading/reaction_thought", *sleepReactionAnimations
        )

        /**
         * Only AnimationAction instances can match; every other command type returns false.
         */
        private fun isIdleAction(action: ActorCommand): Boolean {
            return action is AnimationAction && action.actionName in sitAndIdleAnimations
        }
    }
}
