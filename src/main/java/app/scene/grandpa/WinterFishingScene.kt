/*
 * Runs grandpa's ice-fishing outing as a loop that picks random outcomes. doStart queues the walk
 * to the hole and the drilling. Each onExitCleanup call then adds the next step: idle, sleep, a
 * catch or a fail, or the way home once elapsed passes 180. The sleep state lives on scriptQueue
 * as the "fishing_sleep" script. A FisherBehavior interaction_request sets interactionReceived,
 * which keeps grandpa asleep. A separate hidden bucket actor is loaded in onPreStart, and the
 * bucket item is taken off grandpa when fishing starts and put back on at the finish.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.behavior.ScriptHuman
import app.character.ActorScript
import app.ixritix.IxriTix
import app.street.animal.FisherBehavior
import kotlin.random.Random
import common.Config
import events.EventQueue
import util.Color
import math.Constants
import geom.Vector2
import app.color.ColorTransform
import app.util.MathUtil

class WinterFishingScene(actor: IxriTix) :
    GrandpaBase("grandpa_winter_fishing", actor), EventQueue.EventListener {

    /**
     * Set by handleInteraction and never cleared. Once set, each later call that finds grandpa
     * asleep keeps him sleeping.
     */
    private var interactionReceived = false
    /**
     * Holds the fish chosen in PlayAnimationAction.start. update reads it to light only
     * "gold_fish".
     */
    private var caughtFish = ""

    override val speedScale: Float get() = Config.timeSpeed

    override fun allowsFlip(baseAnim: String): Boolean = false

    /**
     * The start, success and two fail animations cut in with no blend time.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        val noDelay = listOf("winter_fishing/start", "winter_fishing/success", "winter_fishing/fail", "winter_fishing/fail_cola")
        if (next in noDelay) return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Resets the garbage, fish and glare slots on every command change. The start methods of
     * FishingFailAction and PlayAnimationAction set them again for the commands that show them.
     */
    override fun onSetState(command: ActorCommand) {
        spineObject.setAttachment("garbage", "")
        spineObject.setAttachment("fish", "")
        spineObject.setAttachment("fx_0003_glare_3", "")
        super.onSetState(command)
    }

    /**
     * Checks isDisposed when the load callback runs, so a load that finishes after disposal adds
     * nothing.
     */
    private fun addActorToScene(scene: WinterFishingScene, actor: IxriTix, unused: IxriTix) {
        if (!scene.gameContext.isDisposed) {
            scene.gameContext.getContainer().addChild(actor)
        }
    }

    override fun onPreStart() {
        super.onPreStart()

        // The bucket is a separate hidden actor built from the grandpa skeleton with the
        // bucket.skel atlas page. It is added to the game container once it has loaded.
        val bucket = IxriTix(landscapeView)
        bucket.setVisible(false)
        bucket.setName("bucket")
        bucket.skeletonName = "grandpa"
        bucket.atlasName = "grandpa"
        bucket.atlasPages = arrayOf("bucket.skel")
        bucket.animationOverride = "animation"
        bucket.setScale(1f)
        bucket.whenLoaded { addActorToScene(this, bucket, it) }
    }

    fun handleInteraction(event: EventQueue.Event) {
        if (event.name == "interaction_request") {
            // An event without a source throws here. An event from anything other than a
            // FisherBehavior is ignored.
            val source = checkNotNull(event.source)
            if (source is FisherBehavior) {
                interactionReceived = true
                // Throws unless grandpa is asleep. The response goes back on the same queue with
                // this scene as its source.
                check(scriptQueue.contains("fishing_sleep"))
                scriptQueue.post(EventQueue.Event("interaction_response", this, 1))
            }
        }
    }

    /**
     * Undoes the subscription made in doInit.
     */
    override fun doDispose() {
        scriptQueue.unsubscribe(this)
    }

    override fun onEvent(o: Any) {
        handleInteraction(o as EventQueue.Event)
    }

    override fun doInit() {
        scriptQueue.subscribe("interaction_request", this)
    }

    /**
     * The finish animation puts the bucket back on through playFinishEffect. Grandpa then routes
     * to node 2, waits for the door and goes home.
     */
    private fun queueFinishSequence() {
        enqueueCommand(PlayAnimationAction("winter_fishing/finish"))
        enqueueCommand(RouteToNodeAction(2))
        enqueueCommand(WaitDoorBehavior())
        enqueueCommand(homeInAction())
        enqueueCommand(FinishBehavior())
    }

    /**
     * Removes the sleep script first, so handleInteraction's check fails for requests that arrive
     * after grandpa wakes.
     */
    private fun startSleepFinish() {
        scriptQueue.remove("fishing_sleep")
        enqueuePlayAnimation("winter_fishing/sleep/finish")
    }

    private fun startSleepSequence() {
        scriptQueue.post(TypedScript("fishing_sleep"))
        enqueuePlayAnimation("winter_fishing/sleep/start")
    }

    override fun doStart() {
        scriptQueue.post(TypedScript("fishing"))

        // With flag 1, grandpa starts at node 18 facing direction 1. Otherwise he comes out of the
        // house.
        if (hasFlag(1)) {
            placeAtNode(18)
            direction = 1
        } else {
            addHomeOutSpawn()
        }

        enqueueCommand(RouteToNodeAction(40))
        enqueueCommand(TurnAction(1))
        enqueueCommand(PlayAnimationAction("winter_fishing/start"))
        enqueueCommand(PlayAnimationAction("winter_fishing/drill_hole"))
        enqueueCommand(PlayAnimationAction("winter_fishing/start_2"))

        // The bucket is held during the walk. The "winter_fishing/start" command takes it off.
        human.attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
    }

    override fun onExitCleanup() {
        // After 180 units of elapsed time the loop stops, whatever state grandpa is in.
        if (elapsed > 180f) {
            scriptQueue.remove("fishing")
            queueFinishSequence()
            return
        }

        if (scriptQueue.contains("fishing_sleep")) {
            // Grandpa keeps sleeping if an interaction came in, and otherwise with an 80% chance.
            // In the other 20% he wakes, and the same call goes on to queue one more step after
            // the wake-up animation.
            if (interactionReceived || Random.nextFloat() < .8f) {
                enqueueCommand(SleepAction())
                return
            }
            startSleepFinish()
        }

        // Each roll is a fresh draw, so the total odds are: idle 70%, falling asleep 0.3×0.4 =
        // 12%, cola 0.18×0.3×0.3 ≈ 1.6%, other garbage ≈ 3.8% and success 0.18×0.7 = 12.6%.
        if (Random.nextFloat() < .7f) {
            enqueueCommand(PlayAnimationAction("winter_fishing/idle"))
            return
        }

        if (Random.nextFloat() < .4f) {
            startSleepSequence()
            return
        }

        if (Random.nextFloat() < .3f) {
            if (Random.nextFloat() < .3f) {
                enqueueCommand(FishingFailAction("winter_fishing/fail_cola"))
            } else {
                enqueueCommand(FishingFailAction("winter_fishing/fail"))
            }
            return
        }

        enqueueCommand(PlayAnimationAction("winter_fishing/success"))
    }

    /**
     * Plays a fishing animation and handles the catch.
     */
    inner class PlayAnimationAction(private val animationName: String) : ActorCommand() {
        /**
         * describe reports the animation name, for example "action(winter_fishing/idle)".
         */
        private val actionName = "action(${animationName})"

        override fun describe(): String = actionName
        override fun start() {
            trackManager.play(0, animationName, false)
            // Takes the bucket off as fishing begins; the finish animation puts it back.
            if (animationName == "winter_fishing/start") {
                human.detachItem("bucket")
            } else if (animationName == "winter_fishing/success") {
                // The last entry of fishTypes also gets the glare attachment. update lights the
                // catch only when it is named "gold_fish".
                caughtFish = GrandpaFishingScript.fishTypes.random()
                spineObject.setAttachment("fish", caughtFish)
                if (caughtFish == GrandpaFishingScript.fishTypes.last()) {
                    spineObject.setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                }
            }
        }

        /**
         * Acts only for "winter_fishing/finish", where it puts the bucket back in grandpa's hand.
         */
        private fun playFinishEffect(scene: WinterFishingScene) {
            if (animationName == "winter_fishing/finish") {
                scene.human.attachItem(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
            }
        }

        override fun update(dt: Float) {
            // The gold fish glows and lights grandpa while it is shown.
            if (animationName == "winter_fishing/success" && caughtFish == "gold_fish") {
                // 185/30 is about 6.17 s of track time. Before that, the fish and its glare slot
                // get the oscillating lit tint.
                val playStart = 185 / 30f
                val entry = checkNotNull(actor.trackEntries[0])

                // The same intensity drives the fish tint and the glow cast on grandpa.
                val intensity = MathUtil.oscillate(elapsed, 60f, .5f)

                var transform = ColorTransform.copy(spineObject.requestColorTransform())

                landscapeView.getContext().applyLight(
                    transform,
                    actor.getDistanceMeters(),
                    "light"
                )

                transform = ColorTransform.tint(transform, Color(1f, 1f, 1f, intensity))

                val trackTime = entry.getTrackTime()
                if (trackTime < playStart) {
                    val glare = ColorTransform.tint(transform, Color(1f, 1f, 1f, .75f))
                    spineObject.setSlotColorTransform("fish", transform, true)
                    spineObject.setSlotColorTransform("fx_0003_glare_3", glare, true)
                }

                // Constants.rangeStep weights the glow by track time between 64/30 (about 2.13 s)
                // and 213/30 (7.1 s).
                val variance = Constants.rangeStep(64 / 30f, 213 / 30f, trackTime)
                transform = spineObject.requestColorTransform()
                val glow = Color(1f, 0.9f, 0.3f, intensity * variance * .5f)

                landscapeView.getContext().applyLight(
                    transform,
                    actor.getDistanceMeters(),
                    "ground"
                )

                // Adds the glow color times its alpha to the first three channels. With intensity
                // .5 and variance 1 the alpha is .25, which adds (.25, .225, .075).
                transform[0] += glow.rgba()[0] * glow.rgba()[3]
                transform[1] += glow.rgba()[1] * glow.rgba()[3]
                transform[2] += glow.rgba()[2] * glow.rgba()[3]
                spineObject.applyColorTransform()
            }

            // waitTrackThen on track 0 gets playFinishEffect as its callback; it acts only for the
            // finish animation.
            waitTrackThen(0, dt) { playFinishEffect(this@WinterFishingScene) }
        }
    }

    /**
     * Catches garbage instead of a fish.
     */
    inner class FishingFailAction(private val animationName: String) : app.action.PlayAnimationAction(animationName) {
        private val actionName = "fishingFail"
        override fun describe(): String = actionName

        /**
         * Extends app.action.PlayAnimationAction, not this file's inner class of the same name, so
         * it has no bucket or fish handling. The cola animation always shows "cola"; the others
         * show a random entry of bucketItems.
         */
        override fun start() {
            super.start()

            val attachmentName =
                if (animationName == "winter_fishing/fail_cola") "cola" else GrandpaFishingScript.bucketItems.random()
            spineObject.setAttachment("garbage", attachmentName)
        }
    }

    /**
     * Grandpa sleeps.
     */
    inner class SleepAction : app.action.PlayAnimationAction("winter_fishing/sleep/default") {
        private val actionName = "winter_fishing/sleep/default"
        override fun describe(): String = actionName

        /**
         * The snore sound starts before the base class starts the sleep animation.
         */
        override fun start() {
            stateInfo.playSound("snore.ogg")
            super.start()
        }
    }

    companion object
}
