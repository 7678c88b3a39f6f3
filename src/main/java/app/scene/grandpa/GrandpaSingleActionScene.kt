/*
 * Plays one short grandpa scene chosen by actionIndex. doStart turns that index into an action
 * class and fills the command queue before anything runs. Door scenes are one MiniSceneAction that
 * shows grandpa beside node 2 and plays a door animation in step with him. Chicken feeding walks
 * grandpa out along a node path, feeds twice, walks the same path back, and goes home. The
 * FeedChickenAction commands share the chickenReady flag, so each one feeds the flock at most
 * once.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.CommandFactory
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.WaitDoorBehavior
import app.character.VillageLandscape
import app.ixritix.IxriTix
import util.Color
import math.Constants
import geom.Vector2
import geom.Vector3
import app.color.ColorTransform
import app.util.MathUtil

/**
 * actionIndex picks from actionClasses in doStart: 0 is the fist, 1 and 2 are both chicken
 * feeding, 3 is the gun, 4 is peep out and 5 is the candle. Any other value throws when doStart
 * indexes the array.
 */
class GrandpaSingleActionScene(actor: IxriTix, private val actionIndex: Int) : GrandpaBase("grandpa_single_action", actor) {
    /**
     * This makes the chicken feed fire once per FeedChickenAction run. start re-arms it so that
     * the second queued feeding also feeds.
     */
    private var chickenReady = true
    /**
     * Maps each action class to a constructor so that doStart can build the chosen class with
     * create. The init block fills it, so it is complete before doStart runs.
     */
    private val actionFactory = CommandFactory()

    /**
     * Walk animations listed here get the fixed rotation "rotation/0" in findRotationAnim instead
     * of the base class's choice.
     */
    private val rotationAnims = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    init {
        actionFactory.register(ShakeFistAction::class) { ShakeFistAction() }
        actionFactory.register(FeedChickenAction::class) { FeedChickenAction() }
        actionFactory.register(GoOutWithGunAction::class) { GoOutWithGunAction() }
        actionFactory.register(PeepOutAction::class) { PeepOutAction() }
        actionFactory.register(PeepOutCandleAction::class) { PeepOutCandleAction() }
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Blends into the four door animations with no transition. Every other pair, feed_chicken
        // included, keeps the base timing.
        when (next) {
            "mini_scene/go_out_with_a_gun", "mini_scene/peep_out", "mini_scene/shake_ones_fist", "mini_scene/peep_out_candle" -> return 0f
        }

        return super.getTransitionTime(cur, next)
    }

    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        for (anim in rotationAnims) {
            if (walkAnim == anim) return "rotation/0"
        }

        return super.findRotationAnim(walkAnim, z)
    }

    override fun doStart() {
        // Node 2's position gives world x and z. Grandpa starts hidden, 2 units further along z,
        // and a MiniSceneAction or the home-out spawn makes him visible.
        val node = nodes.getNode(2)

        val pos = node.position
        actor.setWorldX(pos.data[0])
        actor.setWorldZ(pos.data[1] + 2f)
        actor.setVisible(false)

        val possibleTargets = listOf(9, 0, 1, 3)
        val actionClasses = arrayOf(
            ShakeFistAction::class,
            FeedChickenAction::class,
            FeedChickenAction::class,
            GoOutWithGunAction::class,
            PeepOutAction::class,
            PeepOutCandleAction::class
        )
        val actionClass = actionClasses[actionIndex]
        val simpleActions = listOf(
            ShakeFistAction::class, GoOutWithGunAction::class, PeepOutAction::class, PeepOutCandleAction::class
        )

        // Door scenes play in place; the rest walk out along a path and back.
        if (actionClass in simpleActions) {
            enqueueCommand(actionFactory.create(actionClass))
        } else {
            val randomTarget = possibleTargets.random()
            // Chicken feeding always walks to node 20.
            val targetNodeIndex =
                if (actionClass == FeedChickenAction::class) 20 else randomTarget
            val path = nodes.findPath(worldPosition, targetNodeIndex)

            addHomeOutSpawn()

            // The loop starts at 1 because path[0] is where grandpa already stands. With a
            // one-node path no moves are queued in either direction.
            for (idx in 1 until path.size) {
                enqueueCommand(MoveAction(path[idx], MoveAction.MoveMode.MOVE))
            }

            enqueueCommand(actionFactory.create(actionClass))

            // A second FeedChickenAction follows the one from the factory. Its start sets
            // chickenReady to true again, so the flock is fed twice.
            if (actionClass == FeedChickenAction::class) {
                enqueueCommand(FeedChickenAction())
            }

            // Walks back from the node before the target down to path[0], so the target he already
            // stands on is skipped. For path [2, 5, 20] the way out is 5 then 20, and the way back
            // is 5 then 2.
            for (idx in (path.size - 2) downTo 0) {
                enqueueCommand(MoveAction(path[idx], MoveAction.MoveMode.MOVE))
            }

            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
        }

        // Every branch ends with FinishBehavior, whether it is a door scene or the walk home.
        enqueueCommand(FinishBehavior())
    }

    /**
     * Adds no commands; the whole run is queued in doStart.
     */
    override fun onExitCleanup() {
    }

    /**
     * Base class for grandpa alternative actions.
     */
    abstract inner class MiniSceneAction(private val animName: String, private val doorName: String) : ActorCommand() {
        /**
         * Puts grandpa 100 units left of node 2, 25 units down and 2 units forward along z. It
         * then shows him with pseudo-Z one above VillageLandscape.HOUSE_Z, so he draws over the
         * house while the door animation plays.
         */
        override fun start() {
            val pos = nodes.getNode(2).position
            actor.setWorldX(pos.data[0] - 100f)
            actor.setWorldY(-25f)
            actor.setWorldZ(pos.data[1] + 2f)
            direction = 2

            actor.setVisible(true)
            actor.setPseudoZ(VillageLandscape.HOUSE_Z + 1f)

            // Clears the recorded name on track 0 before playing animName there once, without
            // looping.
            actor.trackNames[0] = ""
            trackManager.play(0, animName, false)

            // The door plays its matching animation at the same speedScale, then loops "idle"
            // after it.
            gameContext.doorController.play(doorName, speedScale)

            gameContext.doorController.queue("idle", speedScale, true)

            // Sets velocity x and z from a zero vector, so leftover walking speed does not move
            // grandpa during the animation.
            val velocity = movementController.velocity
            val zero = Vector2(0f)
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
        }

        override fun update(dt: Float) {
            val trackEntry = actor.trackEntries[0]
            // When track 0 is empty or finished, grandpa goes back to node 2 at y 0, without the
            // 2-unit z offset, and is hidden. Then the command completes.
            if (trackEntry == null || trackEntry.isComplete()) {
                val node = nodes.getNode(2)
                val nodePos = node.position

                actor.setWorldX(nodePos.data[0])
                actor.setWorldY(0f)
                actor.setWorldZ(nodePos.data[1])
                actor.setVisible(false)

                complete()
            }
        }
    }

    inner class FeedChickenAction : ActorCommand() {
        private val actionName = "feedChicken"
        override fun describe(): String = actionName

        override fun start() {
            chickenReady = true
            trackManager.play(0, "feed_chicken", false)
        }

        override fun update(dt: Float) {
            val entry = actor.trackEntries[0]

            // Feeds once the track passes 15% of its length. For a 4 s animation that is 0.6 s in.
            // The flag then stays false until the next start.
            if (chickenReady && entry != null && entry.getTrackTime() / entry.getTrackDuration() > .15f) {
                gameContext.chickenFlock.feed(25)
                chickenReady = false
            }

            // The command ends through waitTrackThen on track 0 after the animation.
            waitTrackThen(0, dt)
        }
    }

    inner class ShakeFistAction : MiniSceneAction("mini_scene/shake_ones_fist", "shake one's fist") {
        private val actionName = "fist"
        override fun describe(): String = actionName
    }

    inner class GoOutWithGunAction : MiniSceneAction("mini_scene/go_out_with_a_gun", "go out with a gun") {
        private val actionName = "gun"
        override fun describe(): String = actionName
    }

    /**
     * Peeps out.
     */
    inner class PeepOutAction : MiniSceneAction("mini_scene/peep_out", "peep_out") {
        private val actionName = "peepOut"
        override fun describe(): String = actionName
    }

    /**
     * Candle action.
     */
    inner class PeepOutCandleAction : MiniSceneAction("mini_scene/peep_out_candle", "peep_out_candle") {
        private val actionName = "peepOutCandle"
        override fun describe(): String = actionName

        override fun update(dt: Float) {
            // Unlike the base update, an empty track completes at once without moving, hiding or
            // restoring colors.
            val trackEntry = actor.trackEntries[0]
            if (trackEntry == null) {
                complete()
                return
            }

            // A finished track returns grandpa to node 2 and hides him, as the base class does. It
            // also calls restoreColors to undo the candle tinting from the frames before.
            if (trackEntry.isComplete()) {
                val node = nodes.getNode(2)
                val nodePos = node.position

                actor.setWorldX(nodePos.data[0])
                actor.setWorldY(0f)
                actor.setWorldZ(nodePos.data[1])
                actor.setVisible(false)

                restoreColors()
                complete()
            } else {
                // The glow alpha is two Constants.progress factors over normalizedTime, with edges
                // at 13/110 and 0.8954545, times an oscillation of elapsed. The flicker color is
                // orange (1, .6, .1) with that alpha.
                val normalizedTime = trackEntry.getTrackTime() / trackEntry.getTrackDuration()
                val glow = Constants.progress(normalizedTime, 0f, 13f / 110f) * Constants.progress(
                    normalizedTime,
                    1f,
                    0.8954545f
                ) * MathUtil.oscillate(elapsed, 30f, .25f)
                val flicker = Color(1f, .6f, .1f, glow)

                val lightLevel = MathUtil.normalize(landscapeView.getContext().light.getIntensity())
                val transform = spineObject.requestColorTransform()
                // originalTransform is taken before applyLight runs on transform, so the mix gets
                // the transform before the light is applied.
                val originalTransform = ColorTransform.copy(transform)

                landscapeView.getContext().applyLight(
                    transform,
                    actor.getDistanceMeters(),
                    "light"
                )

                // Candle light on grandpa: premultiplied by alpha and halved.
                val tint = Vector3(flicker.rgba()[0], flicker.rgba()[1], flicker.rgba()[2])
                val alpha = flicker.rgba()[3]
                // With glow 0.5, the tint (1, .6, .1) becomes (.5, .3, .05) after premultiplying
                // and (.25, .15, .025) after halving. The lit, tinted transform is then mixed with
                // the original by the normalized light level.
                val premultiplied = Vector3(tint.data[0] * alpha, tint.data[1] * alpha, tint.data[2] * alpha)
                val halved = Vector3(premultiplied.data[0] * .5f, premultiplied.data[1] * .5f, premultiplied.data[2] * .5f)
                spineObject.setColorTransform(ColorTransform.mix(
                    ColorTransform.tint(transform, Color(halved, 1f)),
                    originalTransform,
                    lightLevel
                ))
                spineObject.applyColorTransform()

                // The candle and flame slots get a flat 1.75 tint with the flicker alpha, so they
                // pulse with the glow and not with the scene light.
                spineObject.setSlotColorTransform(
                    "candle",
                    ColorTransform.tint(
                        transform,
                        Color(Vector3(1.75f), flicker.rgba()[3])
                    ),
                    true
                )

                spineObject.setSlotColorTransform(
                    "flame",
                    ColorTransform.tint(
                        transform,
                        Color(Vector3(1.75f), flicker.rgba()[3])
                    ),
                    true
                )

                // The glare tint is the flicker color times 1.75, which is (1.75, 1.05, .175). Its
                // alpha is the glow times 0.6.
                val glareTint = Vector3(flicker.rgba()[0], flicker.rgba()[1], flicker.rgba()[2])
                val glareColor = Vector3(glareTint.data[0] * 1.75f, glareTint.data[1] * 1.75f, glareTint.data[2] * 1.75f)
                spineObject.setSlotColorTransform(
                    "fx_0003_glare_2",
                    ColorTransform.tint(
                        transform,
                        Color(glareColor, flicker.rgba()[3] * .6f)
                    ),
                    true
                )
            }
        }
    }

    companion object
}
