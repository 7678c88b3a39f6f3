/*
 * Runs grandpa's wandering scene. On start it picks one of two random node lists, then either
 * places him at a random node from that list or spawns him out of home. It also subscribes to
 * rain. Each exit cleanup queues one of two things: a home-going sequence once elapsed passes 90,
 * or another route through the chosen nodes followed by idle mini-scene animations. Rain replaces
 * the whole queue with an umbrella walk home. Mood recomputes walkScale on every update, and
 * walkScale sets the playback speed of the mini-scene animations.
 */
package app.scene.grandpa

import app.action.FinishBehavior
import app.action.PlayAnimationAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix
import app.scene.grandpa.GrandpaActor.GrandpaArrivalState
import events.EventQueue
import util.ShuffleBag

class GrandpaWander(actor: IxriTix) : GrandpaBase("grandpa_wander", actor), EventQueue.EventListener {
    /**
     * Set in onStart and read by onExitCleanup's route, so cleanup must not run before onStart.
     */
    private lateinit var points: Array<Int>
    private val idleBag: ShuffleBag = ShuffleBag(2)
    private var walkScale = 1f

    init {
        // This is the actor's own walkScale, separate from the private field of the same name that
        // onUpdate changes.
        this.actor.walkScale = 0.65f
    }

    override fun getSpeedFactor(trackIndex: Int, animId: String): Float {
        return if (animations.contains(animId)) walkScale else super.getSpeedFactor(trackIndex, animId)
    }

    override fun findRotationAnim(walkAnim: String, rotationIn: Boolean): String? {
        // A rotation into any mini-scene animation uses the fixed "rotation/0" clip.
        if (animations.contains(walkAnim) && rotationIn) {
            return "rotation/0"
        } else {
            return super.findRotationAnim(walkAnim, rotationIn)
        }
    }

    private val animations = arrayOf(
        "mini_scene/forgot_something",
        "mini_scene/it_seemed",
        "mini_scene/look_in_the_sky",
        "mini_scene/scratch_beard",
        "mini_scene/scratch_head",
        "mini_scene/pluck_a_flower",
        "mini_scene/thinkig_like_steve",
        "mini_scene/sweat",
    )

    fun onRain(e: EventQueue.Event) {
        if (e.name == "rain") {
            // A rain event is ignored once an arrival or finish command is current, so grandpa's
            // way in is not restarted.
            val blocked = listOf(GrandpaArrivalState::class, FinishBehavior::class).contains(commandQueue.currentType);
            if (!blocked) {
                // Clearing first drops any queued wander route and idle animations before the
                // umbrella sequence is queued.
                commandQueue.clear()
                val routeHome = RouteToNodeAction(2)
                enqueueCommand(UmbrellaOpenAnimation())
                enqueueCommand(routeHome)

                enqueueCommand(UmbrellaCloseAnimation())

                enqueueCommand(WaitDoorBehavior())
                enqueueCommand(homeInAction())
                enqueueCommand(FinishBehavior())
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
        scriptQueue.unsubscribe(this)
    }

    override fun onEvent(event: Any) {
        onRain(event as EventQueue.Event)
    }

    override fun onStart() {
        // The list chosen here is kept for the whole scene and reused by every wander round in
        // onExitCleanup.
        points = if (random.nextBoolean()) arrayOf(8, 9, 34, 2, 3, 18) else arrayOf(1, 23, 0, 5)

        if (hasFlag(1)) {
            placeAtNode(points.random())
        } else {
            addHomeOutSpawn()
            if (moodState.isTired && !human.hasItemInHand()) {
                enqueueCommand(StretchAnimation())
            }
        }
        super.onStart()
        // Subscribed last, after the start setup; onDispose removes it.
        scriptQueue.subscribe("rain", this);
    }

    override fun onUpdate(dt: Long) {
        // Linear in mood: mood 0 gives 0.7, and mood 1 gives about 0.5.
        walkScale = 0.7f + -0.19999999f * moodState.mood
        super.onUpdate(dt)
    }

    override fun onExitCleanup() {
        // Past 90 elapsed, no further wander round is queued and the scene heads toward ending.
        if (elapsed > 90f) {
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        } else {
            enqueueCommand(RouteToNodeAction(points))
            if (moodState.isHot() && random.nextFloat() > 0.7f) {
                enqueueCommand(PlayAnimationAction("mini_scene/sweat"))
            }

            // The upper bound is exclusive, so this queues two to four idle animations.
            val repeat = random.nextInt(2, 5)
            for (i in 0..<repeat) {
                // The last animation ("mini_scene/sweat") is excluded from the random pick
                enqueueCommand(PlayAnimationAction(animations[idleBag.next(7)]))
            }

            if (moodState.isHot() && random.nextFloat() > 0.7f) {
                enqueueCommand(PlayAnimationAction("mini_scene/sweat"))
            }
        }
    }

    override fun onPreStart() {
        super.onPreStart()
        playUmbrellaAnimation()
    }
}
