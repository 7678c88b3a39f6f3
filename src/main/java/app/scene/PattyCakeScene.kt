/*
 * Runs a clapping game between grandpa and grandma. GrandpaGoSetup and GrandmaGoSetup each send
 * one actor to node 0 and give it the patty_cake activity. When both hold it and grandma no longer
 * only has it queued, grandpa's planNext builds a PattyCakeScene and makes it his current command.
 * The scene plays a start, rounds of default claps whose speed rises with idleCount, and a
 * confused/consolation ending; each Go state's planNext then sends its actor home. altAnims,
 * rolled once per scene, picks the ending variants and which actor celebrates.
 */
package app.scene

import app.action.ActorCommand
import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.action.GoneBehavior
import app.behavior.GoTargetBehavior
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.GoHouseBehavior
import app.grandma.Grandma
import app.grandma.GrandmaBehavior
import app.scene.grandpa.GrandpaActor
import app.scene.grandpa.GrandpaBase
import app.ixritix.AnimParams
import app.ixritix.IxriTix
import kotlin.math.floor
import kotlin.random.Random

class PattyCakeScene(
    aActor: IxriTix, bActor: IxriTix
): ScriptPairScenario(aActor,bActor) {

    /**
     * Shared by both sides: each default clap queued by thinkingA or thinkingB adds 1, so one
     * round from both adds 2.
     */
    private var idleCount = 0
    /**
     * Cleared only in thinkingB, so grandpa plays the start and gets his depth set only if
     * thinkingA runs before thinkingB in the opening round.
     */
    private var first = true
    /**
     * True with a 70% chance. True selects the plain confused and consolation, grandma's laughter
     * and her dance. False selects the "2" variants, GrandpaWinAnimation and grandpa's happy
     * animation.
     */
    val altAnims: Boolean = Random.nextDouble() < 0.7

    private fun confusedAnim() = when {
        altAnims -> "patty_cake/confused"
        else -> "patty_cake/confused2"
    }
    private fun consolationAnim() = when {
        altAnims -> "patty_cake/consolation"
        else -> "patty_cake/consolation2"
    }

    override fun onStart() {
        grandpa.setPseudoZ(Float.NaN)
        if(!grandma.isVisible()) {
            grandpa.ensureGrandmaVisible()
        }
    }

    override fun thinkingA(s: ActorScript) {
        // The cast assumes script A is the GrandpaGoState that created this scene; any other
        // GrandpaBase throws ClassCastException.
        require(s is GrandpaBase)
        (s as GrandpaGoSetup.GrandpaGoState).playHappy = !altAnims
        val actor = s.actor as GrandpaActor
        if(first) {
            // put grandpa's depth just below grandma's
            s.actor.setPseudoZ(scriptB.actor.worldZ - 1f)
            s.enqueuePlayAnimation("patty_cake/start")
            actor.addGrandmaSprite()
        } else {
            // With period 1 the ending starts once idleCount reaches 2, i.e. after one default
            // round from each side.
            if (idleCount >= 2*period) {
                s.enqueueCommand(BarrierCommand())
                playAnim(s, confusedAnim())
                // Runs only when dequeued after the confused clap, so grandpa is drawn one unit
                // above grandma during the consolation until GrandpaWinAnimation or the later
                // callback changes it.
                s.enqueueCallback {
                    actor.ensureGrandmaVisible()
                    s.actor.setPseudoZ(scriptB.actor.worldZ + 1f)
                }
                s.enqueueCommand(BarrierCommand())
                if (!altAnims) {
                    s.enqueueCommand(GrandpaWinAnimation(consolationAnim()))
                } else {
                    s.enqueuePlayAnimation(consolationAnim())
                }
                s.enqueueCallback { s.actor.setPseudoZ(Float.NaN) }
                // Called right away while commands are being queued, not after the queued
                // animations play.
                s.actor.clearActivity()
                s.enqueueCommand(ExtractAiBehavior())
            } else {
                s.enqueueCommand(BarrierCommand())
                playAnim(s, "patty_cake/default")
                idleCount++
            }
        }
    }

    override fun thinkingB(s: ActorScript) {
        // Same assumption as on grandpa's side: script B must be a GrandmaGoState or the cast
        // throws.
        require(s is GrandmaBehavior)
        (s as GrandmaGoSetup.GrandmaGoState).happy = altAnims
        if(first) {
            s.enqueuePlayAnimation("patty_cake/start")
            first = false
        } else {
            if(idleCount >= 2*period) {
                s.enqueueCommand(BarrierCommand())
                playAnim(s,confusedAnim())
                // Grandma laughs only in the altAnims variant.
                if(altAnims) {
                    s.enqueuePlayAnimation("patty_cake/laughter")
                }
                s.enqueueCommand(BarrierCommand())
                s.enqueuePlayAnimation(consolationAnim())
                s.actor.clearActivity()
                s.enqueueCommand(ExtractAiBehavior())
            } else {
                s.enqueueCommand(BarrierCommand())
                playAnim(s,"patty_cake/default")
                idleCount++
            }
        }
    }

    /**
     * Both getters cast on every access and throw if the scripts hold other actor types.
     */
    val grandma: Grandma
        get() = scriptB.actor as Grandma

    val grandpa: GrandpaActor
        get() = scriptA.actor as GrandpaActor

    // clap time scale grows with every completed round
    private fun delay() : Float {
        val count = floor(idleCount/2f)
        // count is floored half of idleCount, read when a clap starts: idleCount 0 or 1 gives
        // (0/1+1)*1.5 = 1.5, idleCount 2 or 3 gives 3.0.
        return (count/period+1)*1.5f
    }

    private val period = 1

    private fun playAnim(script: ActorScript, anim: String) {
        script.enqueueCommand(ClapAnimation(anim))
    }

    /**
     * Plays one clap on track 0 with delay() as its speed, and passes track 0 to waitTrackThen on
     * each update.
     */
    private inner class ClapAnimation(private val animName: String): ActorCommand() {
        override fun start() {
            // playOnTrack may return null, in which case no sound listener is attached.
            val entry = owner.trackManager.playOnTrack(0, AnimParams(animName, false, speed = delay()))
            // Only events on track index 5 make sound. nextInt(1,10) gives 1 to 9, so v = 4 plays
            // clap4 for "clap" or clapd4 for "clap_double"; other events are ignored.
            entry?.setListener { _, trackIndex, _, eventName ->
                if(trackIndex == 5) {
                    val v = Random.nextInt(1,10)
                    val sound = when (eventName) {
                        "clap" -> "clap$v"
                        "clap_double" -> "clapd$v"
                        else -> null
                    }
                    if(sound != null) {
                        owner.stateInfo.playSound(sound)
                    }
                }
            }
        }

        override fun describe() = "clap"

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }
    }

    private inner class GrandpaWinAnimation(private val animName: String): ActorCommand() {
        override fun start() {
            val entry = owner.trackManager.playOnTrack(0, AnimParams(animName, false))
            // At after_candy_pass on track 5, grandpa drops to one unit below grandma, undoing the
            // +1 set just before this command.
            entry?.setListener { _,index,_,evt ->
                if(index == 5 && evt == "after_candy_pass") {
                    owner.actor.setPseudoZ(scriptB.actor.worldZ - 1f)
                }
            }
        }

        override fun describe() = "grandpaWin"

        override fun update(dt: Float) {
            waitTrackThen(0, dt)
        }
    }

    /**
     * Builds GrandmaGoState; the cast in buildTask throws for any actor that is not a Grandma.
     */
    class GrandmaGoSetup: ActorBehavior() {
        init {
            // She walks to the lawn at node 0, 83 to the right of grandpa's spot and 50 deeper,
            // arrives exactly and faces left, towards him.
            targetId = 0
            offsetX = 83f
            offsetY = 50f
            fixedSide = 1
            paused = true
        }

        override fun buildTask(ixriTix: IxriTix) =
            GrandmaGoState(ixriTix as Grandma)

        /**
         * happy is written by the scene's thinkingB each time it plans.
         */
        class GrandmaGoState(grandma: Grandma): GrandmaBehavior("go",grandma) {
            var happy = false

            override fun onDeactivate() {
                grandma.clearActivity()
            }

            val grandpa: GrandpaActor
                get() = gameContext.grandpa

            override fun onActivate() {
                human.setActivity("patty_cake")
            }

            // Blocks flipping for any animation name containing patty_cake, dance or idle, since
            // the test is a substring match.
            override fun allowsFlip(baseAnim: String): Boolean {
                if(baseAnim.contains("patty_cake")) {
                    return false
                }
                if(baseAnim.contains("dance")) {
                    return false
                }
                if(baseAnim.contains("idle")) {
                    return false;
                }
                return super.allowsFlip(baseAnim)
            }

            // While both hold patty_cake she idles only if grandpa still has it queued, and
            // otherwise queues nothing, leaving the start to grandpa. Once either lacks the
            // activity she dances if happy, walks home paused, and ends with GoneBehavior.
            override fun planNext() {
                if(human.isActivity("patty_cake") && grandpa.isActivity("patty_cake")) {
                    if(grandpa.queuedActivity == "patty_cake") {
                        enqueuePlayAnimation("idle/0")
                    }
                } else {
                    if(happy) {
                        enqueuePlayAnimation("dance/happy/start")
                        enqueuePlayAnimation("dance/happy/default")
                        enqueuePlayAnimation("dance/happy/end")
                    }
                    enqueueScript(GoTargetBehavior(human, GoHouseBehavior().also {it.paused = true}))
                    enqueueCommand(GoneBehavior())
                }
            }
        }
    }

    /**
     * Same node and depth offset as grandma but no x offset and fixedSide 2.
     */
    class GrandpaGoSetup: ActorBehavior() {
        init {
            targetId = 0
            offsetY = 50f
            fixedSide = 2
            paused = true
        }
        override fun buildTask(ixriTix: IxriTix) =
            GrandpaGoState(ixriTix as GrandpaActor)

        class GrandpaGoState(grandpa: GrandpaActor): GrandpaBase("go", grandpa) {

            var playHappy = false

            val grandma: Grandma
                get() = gameContext.grandma

            override fun allowsFlip(baseAnim: String): Boolean {
                if(baseAnim.contains("patty_cake")) {
                    return false
                }
                return super.allowsFlip(baseAnim)
            }

            override fun onDeactivate() {
                grandpa.clearActivity()
            }

            // If either actor lacks patty_cake, he maybe plays a random happy animation, walks
            // home and ends with GoneBehavior. If grandma only has it queued, he scratches his
            // head. Otherwise he starts the scene.
            override fun planNext() {
                if(!human.isActivity("patty_cake") || !grandma.isActivity("patty_cake")) {
                    if(playHappy) {
                        enqueuePlayAnimation(GrandpaActor.happyAnims().random())
                    }
                    enqueueScript(GoTargetBehavior(grandpa, GoHouseBehavior().also {it.paused = true}))
                    enqueueCommand(GoneBehavior())
                } else if(grandma.queuedActivity == "patty_cake") {
                    enqueuePlayAnimation("mini_scene/scratch_head")
                } else {
                    // Building the scene inside a callback delays it until the callback is
                    // dequeued; playHappy is taken from the new scene's roll and set again by
                    // thinkingA.
                    enqueueCallback {
                        val pattyCake = PattyCakeScene(grandpa,grandma)
                        playHappy = !pattyCake.altAnims
                        currentCommand = pattyCake
                    }
                }
            }

            override fun onActivate() {
                human.setActivity("patty_cake")
            }
        }
    }

}
