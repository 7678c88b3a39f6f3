/*
 * Base for the cow's scripts: it sets movement damping, supplies cow-specific blend times between
 * animations, lets a subclass run its setup again whenever its queue empties, and provides a moo
 * command. MooAction plays its animation on track 0, plays a sound when a snd event arrives on
 * track 5, and completes once track 0 is done.
 */
package cow.behavior

import app.action.ActorCommand
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import poses.AnimalBehavior
import app.util.MathUtil

abstract class CowBehavior(owner: IxriTix) : AnimalBehavior("cow", owner) {
    companion object {}

    /**
     * Read by onExitCleanup; stays off unless a subclass turns it on.
     */
    private var repeat = false

    /** With [value] set, the script sets itself up again ([doInit]) each time its queue runs empty. */
    protected fun setRepeat(value: Boolean) {
        repeat = value
    }

    override fun onExitCleanup() {
        if (repeat) doInit()
    }

    init {
        movementController.damping = 4f
    }

    /**
     * Checks run in order and the first match wins: walk/default to walk/turn gets 0.2, not the
     * general 0.35 for any turn. Any pair touching the grass-pinching animation blends over 0.8 s.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/default" && next == "walk/turn") return 0.2f
        if (cur == "walk/default" && next == "walk/end") return 0.1f
        if (cur == "pasture/default_head_pinching_grass" || next == "pasture/default_head_pinching_grass") return 0.8f
        if (cur == "walk/default" && next.startsWith("idle/")) return 0.25f
        if (next == "pasture/default_1_step") return 0.2f
        if (next == "walk/turn") return 0.35f

        return super.getTransitionTime(cur, next)
    }

    inner class MooAction(private val animName: String) : ActorCommand() {
        override fun describe() = "moo"

        override fun start() {
            trackManager.playOnTrack(0, AnimParams(animName, false))?.let {
                it.setListener { _, trackIndex, _, eventName ->
                    if (trackIndex == 5 && eventName == "snd") {
                        // idle/moo_1 picks one of three sounds at random; every other moo
                        // animation plays moo-02.
                        val soundName = if (animName == "idle/moo_1") {
                            MathUtil.randomItem(arrayOf("moo-01", "moo-03", "moo-04"))
                        } else {
                            "moo-02"
                        }

                        stateInfo.playSound("core/" + soundName)
                    }
                }
            }
        }

        override fun update(f: Float) {
            waitTrackThen(0, f)
        }
    }
}
