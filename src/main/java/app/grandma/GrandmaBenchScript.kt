/*
 * Grandma sits on the bench until rain or until elapsed passes 180, then walks home. doStart
 * places her at node 34 (or walks her there), queues bench/start, subscribes to events and posts a
 * sticky "grandma_bench" event. onEvent turns her head toward the tractor, dog barks and road
 * warnings. It answers interaction requests from grandpa, the dog and yawning animals, and starts
 * a paired sleep or doze scene when grandpa's bench scene accepts her own request. onExitCleanup
 * chooses the next queued step: the route home, or another idle in variant 0. Rain drops pending
 * idles and switches to run mode.
 */
package app.grandma

import app.action.ActorCommand
import app.action.FinishBehavior
import app.action.ModeCommand
import app.action.MoveAction
import app.action.RouteToNodeAction
import app.action.WaitDoorBehavior
import app.behavior.HeadTrackingActor
import app.character.ActorScript
import app.character.Character
import app.dog.InteractiveDogScript
import app.scene.BenchSleepScene
import app.scene.BenchDozeScene
import app.scene.ScriptPairScenario
import app.scene.grandpa.ArtistScene
import app.scene.grandpa.GrandpaBenchScene
import app.street.animal.YawnIdleBehavior
import common.Config
import events.EventQueue
import events.EventQueue.EventListener
import geom.Vector2
import rs.core.log
import rs.lib.mp.gl.actor.Actor

class GrandmaBenchScript(actor: Grandma, private val variant: Int): GrandmaBehavior("grandma_bench", actor), EventListener {

    /**
     * Set only by the "rain" event and never cleared. It blocks idle acceptance and makes
     * onExitCleanup send her home.
     */
    private var raining = false
    /**
     * Counts accepted sleep or doze scenes. BenchAction stops posting requests once it reaches 2.
     */
    private var interactionCount = 0
    /** Set while her own request is delivered: only grandpa's answer to it counts. */
    private var requesting = false


    /**
     * Leaving bench/end blends in 0.25; every other transition uses the base timing.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "bench/end") {
            return 0.25f
        }
        return super.getTransitionTime(cur, next)
    }

    init {
        movementController.enabled = false
        // Grandpa is the actor that pushNearbyActors handles on each BenchAction tick.
        nearbyActors.add(gameContext.grandpa)
    }

    /**
     * Idle interactions are accepted only in variant 0, when it is not raining and no command is
     * currently running, nor a scene of another script (its AI).
     */
    private fun isIdleAllowed(): Boolean {
        return variant == 0 && !raining && currentCommand == null && ai == null
    }

    /**
     * Plays one bench animation once on track 0, advancing it every tick through update.
     */
    inner class BenchAction(val actionName: String): ActorCommand() {

        private val actionType = "action"

        override fun describe() = actionType

        override fun update(dt: Float) {
            // Each tick pushes nearby actors and waits on track 0, where start() put the
            // animation.
            this@GrandmaBenchScript.pushNearbyActors(dt)
            waitTrackThen(0, dt)
        }

        override fun start() {

            this@GrandmaBenchScript.trackManager.play(0, actionName, false)
            // Only an idle may ask for an interaction. requesting is true only while post runs, so
            // a response counts only if it is delivered inside that post call; later answers fail
            // the check in onEvent.
            if (actionName == "bench/idle" && interactionCount < 2) {
                requesting = true
                scriptQueue.post(EventQueue.Event("interaction_request", this@GrandmaBenchScript, this@GrandmaBenchScript.flags))
                requesting = false
            }
        }
    }

    override fun onApproach(data: ActorScript.ApproachData) {
        // The approach registered in doStart must carry its cached actor; a null here throws.
        val cachedActor = data.cachedActor ?: throw IllegalStateException("Required value was null.")
        when (cachedActor.getName()) {
            "grandpa" -> {
                turnHeadTo(cachedActor)
            }
        }
    }

    private fun isIdleBenchAction(c: ActorCommand): Boolean {
        return c is BenchAction && c.actionName == "bench/idle"
    }

    private fun turnHeadTo(actor: Actor) {
        // Name of the animation currently on track 0; the head turns only during bench/start or
        // bench/idle, not while sleeping or petting the dog.
        val c = this.actor.trackNames[0]
        if (listOf("bench/start", "bench/idle").contains(c)) {
            human.setHeadVariation(HeadTrackingActor.HeadVariation.TARGET, actor, 8000)
        }
    }

    override fun doStart() {
        direction = 1

        // X comes from the bench controller for this actor, Y is fixed at 65, relative to node 34.
        val offset = Vector2(gameContext.benchController.computeOffset(actor), 65f)
        // With flag 1 she appears seated in place; otherwise she spawns from the home exit and
        // walks to the exact offset. bench/start is queued in both cases.
        if (hasFlag(1)) {
            placeAtNodeWithOffset(34, offset)
        } else {
            addHomeOutSpawn(2)
            val move = MoveAction(34, 
                MoveAction.MoveMode.MOVE_OFFSET_EXACT
            )
            move.offset = offset
            enqueueCommand(move)
        }


        enqueueCommand(BenchAction("bench/start"))

        // Every subscription here is dropped together by unsubscribe(this) in cleanup.
        scriptQueue.subscribe("rain", this)
        scriptQueue.subscribe("appear", this)
        scriptQueue.subscribe("disappear", this)
        scriptQueue.subscribe("dog_bark", this)
        scriptQueue.subscribe("beware_road", this)
        scriptQueue.subscribe("interaction_request", this)
        scriptQueue.subscribe("interaction_response", this)

        addApproach(ActorScript.ApproachData("grandpa", dist = 100f))

        // Sticky, so it stays on the queue until cleanup removes it by name.
        scriptQueue.post(EventQueue.Event("grandma_bench", this, isSticky = true))
    }

    override fun onEvent(event: EventQueue.Event) {
        if (Config.isDebug) {
            if (debugLogging || actor.isDebug) {
                log("===" + actor.getName() + ".onEvent(" + event.name + ")")
            }
        }
        when (event.name) {
            "disappear" -> {
                val data = event.script ?: throw IllegalStateException("Required value was null.")
                // Head tracking goes back to random only if the leaving tractor is the one she was
                // watching.
                if (data.actor.getName() == "tractor" && human.targetActor == data.actor) {
                    human.setHeadVariation(HeadTrackingActor.HeadVariation.RANDOM)
                }
            }
            "appear" -> {
                val data = event.script ?: throw IllegalStateException("Required value was null.")
                if (data.actor.getName() == "tractor") {
                    human.setHeadVariation(HeadTrackingActor.HeadVariation.TARGET, data.actor)
                }
            }
            "interaction_request" -> {
                val data = event.script ?: throw IllegalStateException("Required value was null.")
                // Grandpa in his artist scene always gets 1. The dog (when its human is GRANDMA)
                // and yawning animals get 1 only when isIdleAllowed holds, else 0. Other
                // requesters get no response.
                if (data.actor == gameContext.grandpa && gameContext.grandpa.script is ArtistScene) {
                    scriptQueue.post(EventQueue.Event("interaction_response", this, 1))
                } else if (data is InteractiveDogScript && data.human == Character.GRANDMA) {
                    scriptQueue.post(EventQueue.Event("interaction_response", this, if (isIdleAllowed()) 1 else 0))
                } else if (data is YawnIdleBehavior) {
                    scriptQueue.post(EventQueue.Event("interaction_response", this, if (isIdleAllowed()) 1 else 0))
                }
            }
            "interaction_response" -> {
                val data = event.script ?: throw IllegalStateException("Required value was null.")
                // Only a yes from grandpa's bench script to her own request (not his answer to the
                // dog) starts a paired sleep scene, and it picks one of the two at random. It also
                // counts toward the limit of two requests.
                if (data is GrandpaBenchScene && event.value == 1 && requesting) {
                    interactionCount++
                    currentCommand = when(random.nextInt(2)) {
                        0 -> BenchSleepScene(data, this, ScriptPairScenario.ScriptStartMode.BOTH)
                        else -> BenchDozeScene(data, this, ScriptPairScenario.ScriptStartMode.BOTH)
                    }
                }
            }
            "dog_bark", "beware_road" -> {
                // A bark or road warning must come with a script whose actor she can look at.
                val actor = event.script?.actor ?: throw IllegalStateException("Required value was null.")
                turnHeadTo(actor)
            }
            "rain" -> {
                raining = true
                // Queued bench/idle commands are removed so she stops idling, then run mode is
                // queued.
                commandQueue.removeCommands { c: ActorCommand -> isIdleBenchAction(c) }
                enqueueCommand(ModeCommand("run"))
            }
        }
    }

    override fun cleanup() {
        super.cleanup()
        scriptQueue.unsubscribe(this)
        scriptQueue.remove("grandma_bench")
    }

    override fun findRotationAnim(walkAnim: String, z: Boolean): String? {
        return when (walkAnim) {
            "bench/start", "bench/end" -> {
                if (z) "rotation/0" else null
            }
            else -> super.findRotationAnim(walkAnim, z)
        }
    }

    override fun onExitCleanup() {
        // An unfinished current command is started again before currentCommand is cleared.
        // Clearing it lets isIdleAllowed pass again unless rain or ai block it.
        currentCommand?.let {
            if (!it.isFinished()) {
                it.start()
            }
        }
        currentCommand = null
        // For example, elapsed 181 without rain ends the visit, and so does any rain.
        val isFinished = raining || elapsed > 180f
        if (isFinished) {
            enqueueCommand(BenchAction("bench/end"))
            // Walks to node 2, the node given to addHomeOutSpawn on the walk-in path, then waits
            // for the door, goes home and finishes.
            enqueueCommand(RouteToNodeAction(2))
            enqueueCommand(WaitDoorBehavior())
            enqueueCommand(homeInAction())
            enqueueCommand(FinishBehavior())
        } else {
            // Other variants queue nothing more here.
            if (variant == 0) {
                enqueueCommand(BenchAction("bench/idle"))
            }

        }
    }

    override fun allowsFlip(baseAnim: String): Boolean {
        // Her bench, wake-up, monalisa, sleep and pet-dog animations, and anything containing
        // bench/cat_scene, are never flipped.
        if (animations.contains(baseAnim) || baseAnim.contains("bench/cat_scene")) {
            return false
        }
        return super.allowsFlip(baseAnim)
    }

    companion object {
        /**
         * The four wake-up animations are also merged into animations below.
         */
        val wakeUpAnimations = arrayOf("bench/wake_up_grandpa", "bench/wake_up_grandpa2", "bench/wake_up_grandpa3", "bench/wake_up_grandpa4")
    }

    /**
     * Names for which allowsFlip returns false.
     */
    private val animations = arrayOf("bench/start", "bench/end", "bench/idle") + wakeUpAnimations + arrayOf("monalisa/start", "monalisa/idle", "monalisa/reaction", "bench/sleep_start", "bench/sleep_idle", "bench/sleep_finish", "bench/pet_dog")
}
