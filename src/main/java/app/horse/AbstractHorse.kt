/*
 * Shared base for horse behaviours. It sets the movement acceleration and picks blend times
 * between named animations. It also reports where the current move is heading and supplies three
 * one-shot commands for the command queue. The two step commands play a clip on track 0 and
 * advance track 2 every frame until the clip ends. The pasture stop plays a head clip on track 2
 * and waits on that track.
 */
package app.horse

import app.action.ActorCommand
import app.action.MoveAction
import app.ixritix.IxriTix
import geom.Vector2
import poses.AnimalBehavior

abstract class AbstractHorse(actor: IxriTix): AnimalBehavior("horse", actor) {
    /**
     * The actor passed in is cast here, so any IxriTix that is not a Horse throws
     * ClassCastException during construction.
     */
    protected val horse: Horse = actor as Horse

    init {
        movementController.acceleration = 4f
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Branches are tested in order and the first match wins, so the specific pairs must stay
        // above the general next-only cases. For example, run/end to extraAnimations[0] gives 0.4,
        // not the 0.2 of the later branch. Any transition touching extraAnimations[2] takes 0.8
        // before the tracks/ rule is even checked.
        return when {
            cur == "walk/default" && next == "walk/turn" -> {
                0.2f
            }

            cur == "walk/default" && next == "walk/end" -> {
                0.1f
            }

            (cur == Horse.extraAnimations[2]) || (next == Horse.extraAnimations[2]) -> {
                0.8f
            }

            cur == "walk/default" && next.startsWith("tracks/") -> {
                0.25f
            }

            cur == "run/default" && next == "run/turn" -> {
                0.5f
            }

            cur == "run/default" && next == "run/end" -> {
                0.25f
            }

            cur == "run/end" && next == Horse.extraAnimations[0] -> {
                0.4f
            }

            next == Horse.extraAnimations[0] -> {
                0.2f
            }

            next == Horse.extraAnimations[3] -> {
                0.2f
            }

            next == "walk/turn" -> {
                0.35f
            }

            else -> super.getTransitionTime(cur, next)
        }
    }

    /** Where the running move goes; the horse's own position while it is not moving. */
    fun target(): Vector2 = (commandQueue.currentCommand as? MoveAction)?.getTargetPosition(this) ?: worldPosition

    inner class WalkRightStep : ActorCommand() {
        private val name = "walk_right_step"
        override fun describe() = name
        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.extraAnimations[0], false)
            // Only the right step resets cooldown 2; the left step leaves it running.
            horse.resetCooldown(2)
        }

        override fun update(dt: Float) {
            // Waits for the one-shot clip on track 0 while track 2 is advanced on every frame, so
            // both layers keep moving together.
            waitTrackThen(0, dt)
            horse.updateTracks(2)
        }
    }

    inner class WalkLeftStep : ActorCommand() {
        private val name = "walk_left_step"
        override fun describe() = name

        override fun start() {
            actor.isVisible = true
            trackManager.play(0, Horse.extraAnimations[1], false)
        }

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
            horse.updateTracks(2)
        }
    }

    inner class WalkPastureStop : ActorCommand() {
        private val name = "walk_pasture_stop"
        override fun describe() = name

        override fun start() {
            trackManager.play(2, "tracks/head_up", false)
        }

        override fun update(dt: Float) {
            waitTrackThen(2, dt)
        }
    }

    companion object {

    }
}
