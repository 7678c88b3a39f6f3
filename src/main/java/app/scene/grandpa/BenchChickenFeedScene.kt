/*
 * Runs a grandpa scene in which the actor walks to the bench, sits, plays idle clips and then goes
 * home. onInit queues the approach, the sit and a first feed clip. Each time onIdle is called it
 * either queues one more weighted idle clip or, after rain or once elapsed passes 120, the whole
 * way home. Rain events come in through onEvent and handleRain, which set the flag that onIdle
 * reads. All AnimAction instances share feedReady, so the feed sound plays once per feed clip.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import events.EventQueue
import geom.Vector2
import rs.lib.mp.spine.SpineTrackEntry
import util.WeightedRandom

class BenchChickenFeedScene(actor: IxriTix) : GrandpaBase("grandpa_bench_chicken_feed", actor),
    EventQueue.EventListener {
    /**
     * For the bench sit clip the rotation clip is "rotation/0" only when z is true, and null when
     * it is false; every other walk clip uses the base rule.
     */
    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        return when (walkAnim) {
            "bench/bench_sit" -> if (z) "rotation/0" else null
            else -> super.findRotationAnim(walkAnim, z)
        }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Only the bench sit clip blending into itself gets the short 0.1 time; every other pair
        // of clips uses the base time.
        if (cur == next && cur == "bench/bench_sit") return 0.1f
        return super.getTransitionTime(cur, next)
    }

        /**
         * Set by handleRain and read by onIdle; once true it stays true, so the next idle turn
         * queues the way home.
         */
        private var rainTriggered = false
    /**
     * Shared by every AnimAction: each start sets it, and a feed clip clears it once its sound has
     * played.
     */
    private var feedReady = true
    /**
     * Only index 0 is read, by SitAction.
     */
    private val animNames = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )
    /**
     * The weights sum to 4, so the feed clip is picked about half the time and each other idle
     * clip about a quarter.
     */
    private val idlePicker = WeightedRandom(arrayOf(
        1f to "bench/bench_idle_1",
        1f to "bench/bench_idle_2",
        2f to "bench/bench_idle_feed_chicken"
    ))

    init {
        movementController.enabled = false
        ignoredActors.add(gameContext.benchController)
    }

    /**
     * Any event not named "rain" is ignored. A rain event queues a switch to run mode at once, and
     * the flag makes the following onIdle queue the way home.
     */
    fun handleRain(event: EventQueue.Event) {
        if (event.name == "rain") {
            rainTriggered = true
            enqueueCommand(ModeCommand("run"))
        }
    }

    override fun onEnter() {
        super.onEnter()
        scriptQueue.subscribe(this)
    }

    override fun onEvent(o: Any) {
        // The cast assumes this listener only ever receives EventQueue.Event values; anything else
        // throws ClassCastException.
        handleRain(o as EventQueue.Event)
    }

    override fun onInit() {
        addHomeOutSpawn()
        if (moodState.isTired && !human.hasItemInHand()) {
            enqueueCommand(StretchAnimation())
        }
        // The x offset comes from the bench controller for this actor and the y offset is fixed at
        // 65; the move runs before SitAction.
        var offset = Vector2(gameContext.benchController.computeOffset(actor), 65f)
        var move = MoveAction(34, MoveAction.MoveMode.MOVE_OFFSET)
        move.offset = offset
        enqueueCommand(move)
        enqueueCommand(SitAction()) // sit down
        enqueueCommand(AnimAction("bench/bench_idle_feed_chicken"))
        super.onInit()
        scriptQueue.subscribe("rain", this)
    }

    override fun onIdle() {
        // Rain or elapsed above 120 queues get up, the route to node 2, the door wait, the home
        // entry and finish, in that order. Otherwise one weighted idle clip is queued, so the
        // scene refills its queue one clip at a time.
        if (rainTriggered || elapsed > 120f) {
            enqueueCommand(GetUpAction()) // get up
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
            return
        }
        enqueueCommand(AnimAction(idlePicker.pick()))
    }

    inner class SitAction : ActorCommand() {
        private val animName = "sit"
        override fun describe(): String {
            return animName
        }

        override fun start() {
            trackManager.play(0, animNames[0], false)
        }

        override fun update(f: Float) {
            waitTrackThen(0, f)
            pushNearbyActors(f)
        }
    }

    inner class GetUpAction() : ActorCommand() {
        private val animName = "getup"
        override fun describe(): String {
            return animName
        }

        override fun start() {
            // Get up replays the bench sit clip on track 0 with no loop and no queuing, with flag
            // set; update then waits on the track in the same way as SitAction.
            trackManager.playOnTrack(
                0, AnimParams(
                    name = "bench/bench_sit",
                    loop = false,
                    queue = false,
                    flag = true
                )
            )
        }

        override fun update(f: Float) {
            waitTrackThen(0, f)
            pushNearbyActors(f)
        }
    }


    inner class AnimAction(private val animName: String) : ActorCommand() {
        private val label = "action(" + animName + ")"
        override fun describe(): String {
            return label
        }

        override fun start() {
            feedReady = true
            trackManager.play(0, animName, false)
        }

        override fun update(f: Float) {
            val te: SpineTrackEntry? = actor.trackEntries.get(0)
            // The sound fires on the first frame where track time over duration passes 0.5. For
            // example, 1.1 of 2.0 gives 0.55.
            if (animName == "bench/bench_idle_feed_chicken" && feedReady && te != null) {
                if (te.getTrackTime() / te.getTrackDuration() > 0.5f) {
                    gameContext.getSoundManager().playSound(34)
                    // Cleared so later frames of the same clip stay silent; start sets it again
                    // for the next feed clip.
                    feedReady = false
                }
            }
            waitTrackThen(0, f)
            pushNearbyActors(f)
        }
    }

    companion object
}
