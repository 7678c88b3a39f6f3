/*
 * Drives grandpa's fishing routine as a queue of actor commands. onSetup either walks him to node
 * 18 or places him there, then queues a casting animation, or an immediate catch on a golden-fish
 * visit. Each onExitCleanup call queues one next step chosen at random, until elapsed exceeds 180
 * and queueLeaving sends him home. The inner actions share the script's Spine object: they swap
 * attachments on the fish, garbage and glare slots and set slot color transforms.
 * FishingSuccessAction reads caughtItem every frame to choose its tinting path, while the
 * "fishing" and "fishing_sleep" entries in the script queue mark his state for onExitCleanup and
 * for FisherBehavior requests.
 */
package app.scene.grandpa

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.MoveAction
import app.action.PlayAnimationAction
import app.action.WaitDoorBehavior
import app.character.ActorScript
import events.EventQueue
import app.color.ColorTransform
import geom.Easing
import common.Config
import app.ixritix.IxriTix
import app.street.animal.FisherBehavior
import util.Color
import yo.lib.mp.gl.landscape.context.ColorUtil
import math.Constants
import kotlin.random.Random

/**
 * Script for grandpa fishing.
 */
public class GrandpaFishingScript(actor: IxriTix) : GrandpaBase("grandpa_fishing", actor), EventQueue.EventListener {

    /**
     * Last alpha passed to applyFishAlpha; the visible transform itself is held by the Spine
     * object.
     */
    private var fishAlpha = 1f
    private var garbageAlpha = 1f
    /**
     * Attachment name picked in FishingSuccessAction.start; "gold_fish" switches update to the
     * glare and bucket fade path.
     */
    private var caughtItem = ""
    /** The fish of the summer video track: "goldenFish". */
    public var fishType: String? = null
    /**
     * Set on the first golden-fish catch, so later FishingSuccessAction starts fall back to a
     * random fish.
     */
    private var fishCaught: Boolean = false
    /**
     * Set by the first FisherBehavior request and not cleared in this class, so from then on
     * onExitCleanup keeps grandpa asleep while fishing_sleep is posted.
     */
    private var interactionRequested: Boolean = false

    init {
        // Faces direction 2 both in the script and on the actor before any command runs.
        direction = 2
        this.grandpa.setOutfit("fisherman")
        actor.setDirection(2)
    }

    public override fun onSetState(v: ActorCommand) {
        // Hides the fish and garbage slots and clears both glare attachments before the base state
        // change, so a new state does not start with a leftover catch showing.
        this.applyFishAlpha(0f)
        this.applyGarbageAlpha(0f)
        this.spineObject.setAttachment("glare", "")
        this.spineObject.setAttachment("glare_in_bucket", "")
        super.onSetState(v)
    }

    override fun allowsFlip(baseAnim: String): Boolean {
        // Fishing animations are never mirrored, whatever the base animation is.
        return false
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // Blends into the cast over 0.9; the fail animation cuts in with no blend, and every other
        // pair uses the base timing.
        if (next == "fishing_start") {
            return 0.9f
        }

        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f
        }

        return if (next == "fishing_fail") 0f else super.getTransitionTime(cur, next)
    }

    override val speedScale: Float get() {
        // Animation speed follows the global time speed from Config.
        return Config.timeSpeed
    }

    protected override fun onDispose() {
        // Pairs with subscribeInteractionRequest, so the queue keeps no listener after disposal.
        this.scriptQueue.unsubscribe(this)
    }

    override fun subscribeInteractionRequest() {
        this.scriptQueue.subscribe("interaction_request", this)
    }

    protected override fun onSetup() {
        // The fishing marker is posted before any command runs; it is removed again when he
        // leaves.
        this.scriptQueue.post(TypedScript("fishing"))
        // Without flag 1, a normal visit spawns at the home door and walks through node 3 to node
        // 18; golden-fish and flagged visits start at node 18 directly.
        if (!this.hasFlag(1) && this.fishType != "goldenFish") {
            this.addHomeOutSpawn()
            this.enqueueCommand(MoveAction(3, MoveAction.MoveMode.MOVE))
            this.enqueueCommand(MoveAction(18, MoveAction.MoveMode.MOVE))
        } else {
            this.placeAtNode(18)
        }
        // A golden-fish visit skips the casting animation and begins with the catch.
        if (this.fishType == "goldenFish") {
            this.enqueueCommand(FishingSuccessAction())
        } else {
            this.enqueueCommand(FishingStartAction())
        }
    }

    override fun onExitCleanup() {

        // After 180 of elapsed time he stops picking steps, drops the fishing marker and queues
        // the walk home.
        if (this.elapsed > 180f) {
            this.scriptQueue.remove("fishing")
            this.queueLeaving()
            return
        }

        // While asleep he stays asleep once a fisher has asked, or on 80% of calls otherwise; the
        // other 20% wake him and fall through to a fresh roll.
        if (this.scriptQueue.contains("fishing_sleep")) {
            if (this.interactionRequested || Random.nextFloat() < 0.8f) {
                this.enqueueCommand(FishingSleepIdleAction())
                return
            }

            this.endSleep()
        }

        // Each branch draws a new number, so the odds compound: idle 0.7, sleep 0.3×0.4 = 0.12, a
        // failed catch 0.3×0.6×0.3 = 0.054 (cola about 0.016, plain about 0.038), and a successful
        // catch the remaining 0.126.
        val generator = Random.Default
        if (generator.nextFloat() < 0.7f) {
            this.enqueueCommand(PlayAnimationAction("fishing_idle"))
            return
        } else if (generator.nextFloat() < 0.4f) {
            this.beginFishingSleep()
            return
        } else if (generator.nextFloat() < 0.3f) {
            if (generator.nextFloat() < 0.3f) {
                this.enqueueCommand(FishingFailAction("fishing_fail_cola"))
                return
            } else {
                this.enqueueCommand(FishingFailAction("fishing_fail"))
                return
            }
        } else {
            this.enqueueCommand(FishingSuccessAction())
            return
        }
    }

    public fun onInteractionRequest(event: EventQueue.Event) {
        if (event.name == "interaction_request") {
            // Only a FisherBehavior sender is answered; a null event.script makes checkNotNull
            // throw.
            val sender = checkNotNull(event.script)
            if (sender is FisherBehavior) {
                this.interactionRequested = true
                // Throws IllegalStateException if he is not sleeping; the response carries this
                // script and the value 1.
                check(this.scriptQueue.contains("fishing_sleep"))
                this.scriptQueue.post(EventQueue.Event("interaction_response", this, 1))
            }
        }
    }

    override fun onEvent(o: Any) {
        // Every event delivered here is cast to EventQueue.Event, so any other payload throws
        // ClassCastException.
        this.onInteractionRequest(o as EventQueue.Event)
    }

    private fun queueLeaving() {
        // Order matters: reel in, walk to node 2, wait for the door, home in with threshold 4,
        // then end the behavior.
        this.enqueueCommand(FishingFinishAction())
        this.enqueueCommand(MoveAction(2, MoveAction.MoveMode.MOVE))
        this.enqueueCommand(WaitDoorBehavior())
        val homeIn = this.homeInAction()
        homeIn.threshold = 4f
        this.enqueueCommand(homeIn)
        this.enqueueCommand(FinishBehavior())
    }

    private fun endSleep() {
        // With the marker gone, the sleep check in onExitCleanup fails on the next call.
        this.scriptQueue.remove("fishing_sleep")
        this.enqueuePlayAnimation("fishing_sleep_end")
    }

    private fun beginFishingSleep() {
        // The marker is how onExitCleanup and onInteractionRequest tell that he is asleep.
        this.scriptQueue.post(TypedScript("fishing_sleep"))
        this.enqueuePlayAnimation("fishing_sleep_start")
    }

    private fun applyFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        // Only the fourth entry of the 8-value transform varies, taking the given alpha; the
        // garbage slots use the same array shape.
        this.spineObject.setSlotColorTransform("fish", floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    private fun applyGarbageAlpha(alpha: Float) {
        this.garbageAlpha = alpha
        // Both garbage slots always share one alpha.
        for (slotName in garbageItems) {
            this.spineObject.setSlotColorTransform(slotName, floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
        }
    }

    public inner class FishingFailAction(name: String) : PlayAnimationAction(name) {
        private val eventName: String = "fishingFail"
        /**
         * The cola variant is recognized by its animation name alone.
         */
        private val isCola: Boolean = name == "fishing_fail_cola"

        override fun describe(): String {
            return this.eventName
        }

        override fun start() {
            super.start()
            // A cola fail always shows the cola; a plain fail picks any bucket item at random, and
            // that pick can also be the cola.
            val activeItem = if (this.isCola) "cola" else GrandpaFishingScript.bucketItems.random(Random)
            for (slot in GrandpaFishingScript.garbageItems) {
                this@GrandpaFishingScript.spineObject.setAttachment(slot, activeItem)
            }
            this@GrandpaFishingScript.applyGarbageAlpha(1f)
            this@GrandpaFishingScript.applyGarbageAlpha(-1f)
        }
    }

    public inner class FishingSuccessAction() : ActorCommand() {
        private val eventName: String = "fishingSuccess"

        /**
         * Drops the fishing_success marker posted in start once the catch is done.
         */
        public override fun complete() {
            super.complete()
            this@GrandpaFishingScript.scriptQueue.remove("fishing_success")
        }

        override fun describe(): String {
            return this.eventName
        }

        override fun update(dt: Float) {
            // Only a gold fish gets the glow and the bucket hand-off; any other catch just keeps
            // the glare slots hidden.
            if (this@GrandpaFishingScript.caughtItem == "gold_fish") {
                // 293/30 ≈ 9.77 on the track clock; before it the fish and glare show in hand, and
                // from then on in the bucket.
                val appearTime = 293f / 30f
                val trackEntry = checkNotNull(this@GrandpaFishingScript.actor.trackEntries[0])
                val appearAlpha = Easing.fadeIn(this@GrandpaFishingScript.elapsed, 60f, 0.5f)
                // Copies the object's transform and lights it for the actor's distance, so the
                // fish matches the scene light, then scales its alpha by the fade-in.
                val baseTransform = ColorTransform.copy(this@GrandpaFishingScript.spineObject.requestColorTransform())
                ColorUtil.apply(this@GrandpaFishingScript.landscapeView.getLightModel(), baseTransform, this@GrandpaFishingScript.actor.getDistanceMeters(), "light")
                val fishTransform = ColorTransform.tint(baseTransform, Color(1.0f, 1.0f, 1.0f, appearAlpha))
                val trackTime = trackEntry.getTrackTime()
                if (trackTime < appearTime) {
                    // The glare uses 75% of the fish alpha.
                    val glareTransform = ColorTransform.tint(fishTransform, Color(1f, 1f, 1f, 0.75f))
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("fish", fishTransform, true)
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare", glareTransform, true)
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0.0f))
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
                } else {
                    // The bucket glare is scaled by bucketFadeIn from Constants.progress over the
                    // rest of the track, while the hand glare and the fish slot are hidden.
                    val bucketFadeIn = Constants.progress(trackTime, trackEntry.getTrackDuration(), appearTime)
                    val glareTransform = ColorTransform.tint(fishTransform, Color(1f, 1f, 1f, 0.75f * bucketFadeIn))
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("fish_in_bucket", fishTransform, true)
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0.0f))
                    this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare_in_bucket", glareTransform, true)
                    this@GrandpaFishingScript.applyFishAlpha(-1f)
                }

                // The golden glow runs only outside low quality; it is weighted by the track
                // window from 192/30 = 6.4 to 449/30 ≈ 14.97 and by the fade-in, at half strength.
                if (!Config.isLowQuality) {
                    val glowAlpha = Constants.rangeStep(192f / 30f, 449f / 30f, trackTime)
                    val parentTransform = this@GrandpaFishingScript.spineObject.requestColorTransform()
                    val glowColor = Color(1f, 0.9f, 0.3f, appearAlpha * glowAlpha * 0.5f)
                    ColorUtil.apply(this@GrandpaFishingScript.landscapeView.getLightModel(), parentTransform, this@GrandpaFishingScript.actor.getDistanceMeters(), "ground")
                    // Adds the glow color, premultiplied by its alpha, into the first three
                    // entries of the object's transform; with both weights at 1 the glow alpha is
                    // 0.5, so red grows by 0.5 and green by 0.45.
                    parentTransform[0] = parentTransform[0] + glowColor.rgba()[0] * glowColor.rgba()[3]
                    parentTransform[1] = parentTransform[1] + glowColor.rgba()[1] * glowColor.rgba()[3]
                    parentTransform[2] = parentTransform[2] + glowColor.rgba()[2] * glowColor.rgba()[3]
                    this@GrandpaFishingScript.spineObject.applyColorTransform()
                }
            } else {
                // Non-gold catches keep both glares and the bucket fish hidden on every frame.
                this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare", ColorTransform.fromAlpha(0.0f), true)
                this@GrandpaFishingScript.spineObject.setSlotColorTransform("glare_in_bucket", ColorTransform.fromAlpha(0.0f))
                this@GrandpaFishingScript.spineObject.setSlotColorTransform("fish_in_bucket", ColorTransform.fromAlpha(-1f))
            }
            // Each frame ends by waiting on track 0, whichever path ran.
            this.waitTrackThen(0, dt)
        }

        override fun start() {
            // Posted before the track starts; complete removes it.
            this@GrandpaFishingScript.scriptQueue.post(TypedScript("fishing_success"))
            val trackEntry = this@GrandpaFishingScript.trackManager.play(0, "fishing_success", false, false)
            // The random pick can itself be gold_fish, which also takes the glow path in update.
            this@GrandpaFishingScript.caughtItem = GrandpaFishingScript.fishTypes.random(Random)
            // Only the first golden-fish catch is forced, and it jumps the track ahead to 110/30 ≈
            // 3.67.
            if (this@GrandpaFishingScript.fishType == "goldenFish" && !this@GrandpaFishingScript.fishCaught) {
                this@GrandpaFishingScript.caughtItem = "gold_fish"
                this@GrandpaFishingScript.fishCaught = true
                checkNotNull(trackEntry).setTrackTime(110f / 30f)
            }
            this@GrandpaFishingScript.spineObject.setAttachment("fish", this@GrandpaFishingScript.caughtItem)
            // Glare attachments exist only for the gold fish; other catches clear them.
            if (this@GrandpaFishingScript.caughtItem == "gold_fish") {
                this@GrandpaFishingScript.spineObject.setAttachment("glare", "fx_0003_glare_1")
                this@GrandpaFishingScript.spineObject.setAttachment("glare_in_bucket", "fx_0003_glare_1")
            } else {
                this@GrandpaFishingScript.spineObject.setAttachment("glare", "")
                this@GrandpaFishingScript.spineObject.setAttachment("glare_in_bucket", "")
            }
            this@GrandpaFishingScript.applyFishAlpha(1f)
            this@GrandpaFishingScript.applyFishAlpha(-1f)
        }
    }


    public inner class FishingSleepIdleAction() : PlayAnimationAction("fishing_sleep_idle") {
        private val eventName: String = "fishing_sleep_idle"

        override fun describe(): String {
            return this.eventName
        }

        override fun start() {
            // The snore starts before the animation does.
            this@GrandpaFishingScript.stateInfo.playSound("snore.ogg")
            super.start()
        }
    }

    public inner class FishingStartAction() : PlayAnimationAction("fishing_start") {
        private val eventName: String = "startFishing"

        override fun describe(): String {
            return this.eventName
        }

        override fun start() {
            // Faces direction 2 before casting, whatever way he walked in.
            this@GrandpaFishingScript.direction = 2
            super.start()
        }
    }

    public inner class FishingFinishAction() : PlayAnimationAction("fishing_finish") {
        private val eventName: String = "stopFishing"

        private fun turnForWalkHome(scene: GrandpaFishingScript) {
            scene.direction = 1
        }

        override fun describe(): String {
            return this.eventName
        }

        override fun update(dt: Float) {
            // Turns to direction 1 only after track 0 finishes, so the finish animation plays
            // facing direction 2.
            this.waitTrackThen(0, dt) { turnForWalkHome(this@GrandpaFishingScript) }
        }

        override fun start() {
            this@GrandpaFishingScript.direction = 2
            super.start()
        }
    }

    public companion object {
        /**
         * Item lists that FishingFailAction and FishingSuccessAction draw from, or loop over.
         */
        private val garbageItems = listOf("garbage", "garbage2")
        val bucketItems = listOf("banka", "boot", "cola")
        val fishTypes = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    }
}
