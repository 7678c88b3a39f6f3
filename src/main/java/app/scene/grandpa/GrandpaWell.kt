/*
 * Runs grandpa's well scene as one fixed command sequence built in onStart: reach node 33, take
 * water, route to node 2, wait for the door, walk in through an arrival state, then finish. Walk
 * animations are replaced by bucket-carrying variants chosen by angle and direction. Their speed
 * comes from wellWalkSpeed, which init registers on the actor. TakeWaterAction plays the actor's
 * clip and the well's own skeleton together, and it finds that skeleton by child name in the
 * container.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.ixritix.IxriTix
import app.scene.grandpa.GrandpaActor.GrandpaArrivalState
import rs.lib.mp.spine.SpineObject
import geom.Vector2

class GrandpaWell(actor: IxriTix) : GrandpaBase("grandpa_well", actor) {

    /**
     * Only applies while the default animation is "walk". Any angle from 20 up picks a diagonal
     * clip: horizontal 30 gives "well/diagonal_walk_45", and non-horizontal 30 gives
     * "well/diagonal_walk_from_45".
     */
    override fun getAnimationByAngle(angle: Float, horizontal: Boolean): String {
        return if (actor.defaultAnimation == "walk") {
            if (horizontal) {
                if (angle < 20) {
                    // Horizontal walks show an empty bucket when direction is 1 and a full one
                    // otherwise.
                    if (direction == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
                } else {
                    "well/diagonal_walk_45"
                }
            } else {
                if (angle < 20) {
                    "well/walk_empty_bucket"
                } else {
                    "well/diagonal_walk_from_45"
                }
            }
        } else {
            super.getAnimationByAngle(angle, horizontal)
        }
    }

    override fun getAnimPair(index: Int): Pair<String, String> {
        // Index 1 is the only supported pair; any other index throws after direction is set.
        direction = 1
        when (index) {
            1 -> return Pair("well/home_out", "open_home_out")
        }
        throw IllegalArgumentException("Failed requirement.")
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Home-out clips start with no blend, and home_in_45 clips blend over 0.25.
        return if (next.contains("home_out")) {
            0f
        } else if (next.contains("home_in_45")) {
            0.25f
        } else {
            super.getTransitionTime(cur, next)
        }
    }

    override fun onStart() {
        super.onStart()
        // If flag 1 is already set, grandpa is placed at node 33 directly. Otherwise the flag is
        // set and he spawns via anim pair 1, then routes to node 33 exactly.
        if (hasFlag(1)) {
            direction = 1
            placeAtNode(33)
        } else {
            setFlag(1)
            addHomeOutSpawn(1)
            val cmd = RouteToNodeAction(33)
            cmd.exact = true
            enqueueCommand(cmd)
        }
        enqueueCommand(TakeWaterAction())
        enqueueCommand(RouteToNodeAction(2))

        enqueueCommand(WaitDoorBehavior())

        // The arrival state is queued inactive and carries the well-specific home-in pair, whose
        // "home_in_45" clip gets the 0.25 transition above.
        val waitForHome = GrandpaArrivalState(grandpa)
        waitForHome.isActive = false
        waitForHome.animPair = Pair("well/home_in_45", "open_home_in_well")
        enqueueCommand(waitForHome)

        enqueueCommand(FinishBehavior())
    }

    /**
     * Finishes once the actor's track 0 entry is gone or complete, and the well skeleton follows
     * that track.
     */
    inner class TakeWaterAction() : ActorCommand() {
        override fun describe(): String = "takeWater";

        override fun start() {
            trackManager.play(0, "well/take_water", false)
            // The well's own skeleton plays alongside the actor and is synced to its track time in
            // update.
            spine.setAnimation(0, "animation", false, false)
            // Stops the actor on the ground plane (x and z velocity)
            val position = movementController.velocity
            val origin = Vector2(0f)
            position.data[0] = origin.data[0]
            position.data[2] = origin.data[1]
        }

        override fun update(elapsed: Float) {
            val entry = actor.trackEntries[0]
            val spineTrackEntry = spine.state.getCurrent(0)
            if (entry != null && spineTrackEntry != null) {
                spineTrackEntry.trackTime = entry.trackTime
            }
            if (entry == null || entry.isComplete) {
                complete()
            }
        }
    }

    /**
     * Looked up again on every access.
     */
    private val spine: SpineObject
        get() = wellActor.spineObject

    private val wellActor: IxriTix
        get() {
            // The cast throws if the container has no child named "well_spn" or that child is not
            // an IxriTix.
            return container.getChildByName("well_spn") as IxriTix
        }

    init {
        this.actor.speedFunction = this::wellWalkSpeed;
        // Registered in init, so every well walk uses it from the first command onward.
        endOffset = 0f;
    }

    private fun wellWalkSpeed(name: String, speed: Float): Float {
        // "well/walk_full_bucket" matches and moves at walkRange times walkScale.
        // "well/take_water" has no "walk", so it gets NaN, as does every other name.
        return if (name.startsWith("well/") && name.contains("walk")) {
            actor.walkRange * actor.walkScale
        } else {
            Float.NaN;
        }
    }
}
