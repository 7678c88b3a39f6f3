/*
 * Stages a fetch game beside a route node between grandpa (script A) and the dog (script B). A
 * frame counter shared by both thinking methods drives it: frames 0 and 1 only set up, every even
 * frame resets dogState to THROW_STICK, and once frame/2 reaches maxFrame both sides extract their
 * AI. For the current dogState, each side queues its animations behind a barrier. Animation start
 * callbacks show or hide the stick and sausage actors by the playing frame. The inner
 * DogPlayTrigger and GrandpaScene are placed from step, currentRoadIndexType and humanDirection,
 * and they run the dog's and grandpa's scripts around the play_dog_grandpa activity.
 */
package app.scene

import app.action.BarrierCommand
import app.action.ExtractAiBehavior
import app.action.GoCommand
import app.action.GoneBehavior
import app.action.IdleBehavior
import app.action.PlayAnimationAction
import app.action.PositionBehavior
import app.action.StartMoveCommand
import app.action.StayBehavior
import app.behavior.GoTargetBehavior
import app.character.ActorBehavior
import app.character.ActorScript
import app.character.GoHouseBehavior
import app.character.VillageBuilder
import app.character.VillageLandscape
import app.dog.DogActor
import app.dog.DogBehavior
import app.scene.grandpa.GrandpaActor
import app.scene.grandpa.GrandpaBase
import app.ixritix.IxriTix
import geom.Vector2 as Vector2MP
import spots.PoseType
import poses.AnimalAtLevel
import poses.Pose
import scripting.Script
import util.DirectionUtil

class DogStickScene(aActor: IxriTix, bActor: IxriTix) : ScriptPairScenario(aActor, bActor) {

    /**
     * Selects the routines that the next thinking calls queue; within this class only startThrow
     * assigns it, to THROW_STICK.
     */
    enum class DogState {
        IDLE,
        THROW_STICK,
        FAKE_THROW,

        CATCH_STICK_IN_AIR,

        BACK_WITH_NOTHING,

        PET_DOG,
        WREST_STICK,

        FEED_SAUSAGE
    }

    /**
     * The cast throws ClassCastException if aActor's landscape is not a VillageLandscape.
     */
    private val landscape = aActor.landscape as VillageLandscape
    val world = landscape.life

    /** The level the dog plays on. */
    var currentRoadIndexType = PoseType.SpotType.ROAD
        private set
    /** The node beside which the game is played. */
    var step = 1
    /** Grandpa's facing in the game, the way the stick flies (1 left, 2 right). */
    var humanDirection = 1

    /**
     * Recomputed on every read from the route node at index step, so it follows later changes to
     * step.
     */
    val baseX: Float
        get() = world.routes().getNode(step).position.data[0]
    /**
     * The depth of the road layout for currentRoadIndexType, also read fresh on every access.
     */
    val baseY: Float
        get() = world.navigation.getLayout(currentRoadIndexType).z

    /**
     * petOffset is mirrored by humanDirection: with baseX 300, baseY 50 and a sign of -1, the dog
     * stands at (245, 52).
     */
    val dogPosition
        get() = Vector2MP(
            baseX + DirectionUtil.sign(humanDirection) * petOffset.data[0],
            baseY + petOffset.data[1]
        )

    val humanView
        get() = world.grandpa
    val dogView
        get() = world.dog

    private var dogState = DogState.IDLE
    /**
     * Both thinkingA and thinkingB advance this counter through updateFrame.
     */
    private var frame = 0

    val stickActor = world.builder.getStickActor()

    /**
     * The game ends when frame/2 reaches 4, which is at frame 8.
     */
    private val maxFrame = 4

    private fun startThrow() {
        dogState = DogState.THROW_STICK
    }

    /**
     * Every even frame forces THROW_STICK, so moving to frame 2, 4 or 6 starts a throw while odd
     * frames keep the current state.
     */
    private fun updateFrame(frameArg: Int) {
        frame = frameArg
        if (frameArg % 2 == 0) {
            startThrow()
        }
    }

    override fun onStart() {
        // The sausage stays hidden until placeSausage shows it during FEED_SAUSAGE.
        sausageActor.isVisible = false
    }

    override fun onAfterStart() {
    }

    override fun thinkingA(s: ActorScript) {
        // require throws IllegalArgumentException if script A is not a GrandpaBase.
        require(s is GrandpaBase)

        val grandpa = s.grandpa

        // On frames 0 and 1 grandpa only stays and waits 500 before the game starts.
        if (frame < 2) {
            s.enqueueCommand(StayBehavior(false))
            s.enqueueDelay(500)
            updateFrame(frame + 1)
            return
        }
        // Frame is not advanced here, so every later call takes this exit again.
        if (frame / 2 >= maxFrame) {
            s.enqueueCommand(BarrierCommand())
            s.enqueueCommand(StayBehavior(false))
            s.actor.clearActivity()
            s.enqueueCommand(ExtractAiBehavior())
            return
        }

        when (dogState) {
            DogState.THROW_STICK -> {
                s.enqueueCommand(StayBehavior(false))
                s.enqueueCommand(BarrierCommand())
                val throwStick = PlayAnimationAction("dog/throw_stick")
                // Visibility is sampled on every frame of the animation from its start, so the stick
                // hides from frame 20 of the throw on.
                throwStick.startCallback = {
                    syncStickVisibility(s, this)
                }
                s.enqueueCommand(throwStick)
                s.enqueueCommand(StayBehavior(false))
            }


            // Plays the same throw animation as a real throw; its sync also hides the stick from
            // frame 20 on.
            DogState.FAKE_THROW -> {
                s.enqueueCommand(BarrierCommand())
                val throwStick = PlayAnimationAction("dog/throw_stick")
                throwStick.startCallback = {
                    syncFakeStickVisibility(s, this)
                }
                s.enqueueCommand(throwStick)
                s.enqueueCommand(StayBehavior(false))
            }

            DogState.BACK_WITH_NOTHING -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueueCommand(StayBehavior(false))
            }

            // Grandpa's side reuses dog/throw_stick, and the dog's side answers with the jump
            // bite.
            DogState.CATCH_STICK_IN_AIR -> {
                s.enqueueCommand(BarrierCommand())
                val catchStick = PlayAnimationAction("dog/throw_stick")
                catchStick.startCallback = {
                    syncCatchVisibility(s, this)
                }
                s.enqueueCommand(catchStick)
                s.enqueueCommand(StayBehavior(false))
            }

            DogState.PET_DOG -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueuePlayAnimation("dog/pet_the_dog")
                s.enqueueCommand(StayBehavior(false))
            }

            // Grandpa's side reuses the petting animation, while the dog's side plays
            // forced_stick_release.
            DogState.WREST_STICK -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueuePlayAnimation("dog/pet_the_dog")
                s.enqueueCommand(StayBehavior(false))
            }

            DogState.FEED_SAUSAGE -> {
                s.enqueueCommand(BarrierCommand())
                s.enqueuePlayAnimation("dog/sosiska")
                // Queued after dog/sosiska, so the sausage is placed and shown only when the queue
                // reaches this callback.
                s.enqueueCallback {
                    placeSausage(this, grandpa, it)
                }

                s.enqueueCommand(StayBehavior(false))
            }

            else -> {
            }
        }
        // Runs after every state branch, including the empty else.
        updateFrame(frame + 1)
    }

    private val sausageActor = world.builder.getSosiskaActor()

    override fun thinkingB(s: ActorScript) {
        // require throws IllegalArgumentException if script B is not a DogBehavior.
        require(s is DogBehavior)

        // The dog actor: its activity is cleared on exit and its profile is toggled by the
        // sausage sync.
        val dog = s.dogActor

        // Если кадр начальный, устанавливаем стандартную позу
        if (frame < 2) {
            s.setPose(Pose.STAND)
            updateFrame(frame + 1)
            return
        }

        // Проверяем условие завершения
        if (frame / 2 >= maxFrame) {
            s.enqueueCommand(BarrierCommand())
            // The dog actor's activity is cleared before its AI is extracted.
            dog.clearActivity()
            s.enqueueCommand(ExtractAiBehavior())
            return
        }

        when (dogState) {
            DogState.THROW_STICK -> {
                // The dog turns to waiting and loops the wait three times, then after the barrier
                // runs out and back; DropStickAction's start callback brings the stick back into
                // view after frame 20.
                s.addPlayAnimationBlendless("scene/stick_play/default_to_waiting")
                repeat(3) { s.addPlayAnimationBlendless("scene/stick_play/waiting") }
                s.enqueueCommand(BarrierCommand())
                s.enqueuePlayAnimation("scene/stick_play/run_for_stick")
                s.enqueuePlayAnimation("scene/stick_play/run_back_with_stick")
                s.enqueueCommand(DropStickAction())
            }

            DogState.FAKE_THROW -> {
                s.enqueueCommand(BarrierCommand())

                s.addPlayAnimationBlendless("scene/stick_play/default_to_waiting")
                repeat(3) { s.addPlayAnimationBlendless("scene/stick_play/waiting") }

                // No DropStickAction is queued here, so the stick keeps the visibility that the
                // fake-throw sync left it with.
                s.addPlayAnimationBlendless("scene/stick_play/run_for_nothing")
                s.addPlayAnimationBlendless("scene/stick_play/angry_for_nothing")
            }

            DogState.CATCH_STICK_IN_AIR -> {
                s.enqueueCommand(BarrierCommand())

                repeat(2) { s.addPlayAnimationBlendless("scene/stick_play/angry_for_nothing_idle") }

                s.addPlayAnimationBlendless("scene/stick_play/jump_bite_stick")
                s.addPlayAnimationBlendless("scene/stick_play/jump_bite_stick_back")

                s.enqueueCommand(DropStickAction())
            }

            DogState.BACK_WITH_NOTHING -> {
                s.enqueueCommand(BarrierCommand())

                // The dog is placed backX out and then walks exactly to the start point and stops:
                // with baseX 1000 and a sign of 1 it starts at 1517 and stops at 1120.
                s.enqueueCommand(PositionBehavior(baseX + backX * DirectionUtil.sign(humanDirection), baseY))
                s.enqueueCommand(StartMoveCommand())

                val startPointX = baseX + startX * DirectionUtil.sign(humanDirection)
                val go = GoCommand(Vector2MP(startPointX, baseY))
                go.setExact(true)
                go.setStop(true)
                s.enqueueCommand(go)
                s.enqueueCommand(IdleBehavior(0))
            }

            DogState.PET_DOG -> {
                s.enqueueCommand(BarrierCommand())

                s.enqueueCommand(PositionBehavior(baseX + startX * DirectionUtil.sign(humanDirection), baseY))
                // Holds the dog at the start point for 5000 while grandpa plays the petting
                // animation.
                s.enqueueDelay(5000L)
            }

            DogState.WREST_STICK -> {
                s.enqueueCommand(BarrierCommand())

                s.enqueueCommand(PositionBehavior(baseX + startX * DirectionUtil.sign(humanDirection), baseY))

                s.addPlayAnimationBlendless("scene/stick_play/forced_stick_release")
            }

            DogState.FEED_SAUSAGE -> {
                s.enqueueCommand(BarrierCommand())

                repeat(2) { s.addPlayAnimationBlendless("scene/stick_play/asking") }

                // From frame 20 of the eating animation the sausage hides and the dog's profile
                // shows.
                val takeSausage = PlayAnimationAction("scene/eat/sausage")
                takeSausage.startCallback = {
                    syncSausageVisibility(s, this, dog)
                }
                s.enqueueCommand(takeSausage)
            }

            else -> {
            }
        }
        updateFrame(frame + 1)
    }

    /**
     * The dog's drop animation; its start callback shows the stick only after frame 20 of it.
     */
    inner class DropStickAction : PlayAnimationAction("scene/stick_play/drop_stick") {
        init {
            startCallback = {
                syncDropVisibility(this, this@DogStickScene)
            }
        }
    }

    /**
     * The dog's side: a repeating trigger at the start offset beside the weather slot, where the
     * dog runs its play script; it fires only while both the grandpa and the dog hold the
     * play_dog_grandpa activity.
     */
    inner class DogPlayTrigger : AnimalAtLevel(currentRoadIndexType) {
        init {
            // The start point is the node's x plus startX mirrored by humanDirection, so node x
            // 400 with a sign of -1 gives 280. These values are read once here, so later changes
            // to step or humanDirection do not move an existing trigger.
            startX = world.routes().getNode(step).position.data[0] + DogStickScene.startX * DirectionUtil.sign(humanDirection)
            startY = world.navigation.getLayout(state).z
            fixedSide = 2

            paused = true
            visible = true
        }

        override fun canRun(): Boolean {
            // Both checks must hold; the grandpa is tested with isActivity, and the dog by
            // comparing currentActivity.
            return humanView.isActivity("play_dog_grandpa") && dogView.currentActivity == "play_dog_grandpa"
        }

        override fun buildTask(ixriTix: IxriTix): Script {
            return DogPlayScene()
        }

        private inner class DogPlayScene : DogBehavior(dogView) {
            override fun getTransitionTime(
                cur: String,
                next: String
            ): Float {
                // Returns zero for every pair of animations, so the dog's play animations switch
                // without a blend.
                return 0f
            }

            /**
             * The dog sets the activity itself; it is put in the STAND pose only if grandpa's
             * current activity is already the same one.
             */
            override fun initActions() {
                actor.setActivity("play_dog_grandpa")

                if (humanView.currentActivity == "play_dog_grandpa") {
                    setPose(Pose.STAND)
                }
            }

            override fun onExitCleanup() {
                // The activity is cleared and the script stopped only once grandpa no longer holds
                // the activity; while he does, the dog keeps it.
                if (!humanView.isActivity("play_dog_grandpa")) {
                    actor.clearActivity()
                    onStop()
                }
            }
        }
    }

    /** Grandpa's side: his walk ends at the throw spot, where his go script runs. */
    inner class GrandpaScene : ActorBehavior() {
        init {
            // Targets route node step; offsetY lifts the node's y to the road layout depth plus
            // one, so node y 40 with layout z 100 gives offsetY 61 and a target y of 101. All
            // three values are read once at construction.
            targetId = step
            offsetY = world.navigation.getLayout(currentRoadIndexType).z - world.routes().getNode(step).position.data[1] + 1
            fixedSide = humanDirection

            paused = true
        }

        override fun buildTask(ixriTix: IxriTix): GrandpaGoAction {
            // The cast throws ClassCastException for any IxriTix that is not a GrandpaActor.
            return GrandpaGoAction(ixriTix as GrandpaActor)
        }

        inner class GrandpaGoAction(grandpa: GrandpaActor) : GrandpaBase("go", grandpa) {
            override fun onDispose() {
                // Clears grandpa's activity whenever this script is disposed.
                grandpa.clearActivity()
            }

            /**
             * Read from gameContext on every access.
             */
            val dog: DogActor
                get() = gameContext.dog

            override fun allowsFlip(baseAnim: String): Boolean {
                return super.allowsFlip(baseAnim)
            }

            override fun initActions() {
                // Sets the activity name that DogPlayTrigger.canRun and the dog script's cleanup
                // test.
                human.setActivity("play_dog_grandpa")
            }

            override fun onExitCleanup() {
                // If both sides are still in the game, the grandpa either waits while the dog is on
                // its way (its activity only queued) or takes over the dog's running script;
                // otherwise he walks home.
                if (human.isActivity("play_dog_grandpa") && dog.isActivity("play_dog_grandpa")) {
                    if (dog.queuedActivity == "play_dog_grandpa") {
                        enqueuePlayAnimation("mini_scene/scratch_head")
                    } else {
                        // The dog's running script is queued on grandpa by reference and then
                        // stopped on the dog's side.
                        val dogScript = dog.currentScript
                        if (dogScript != null) {
                            enqueueScript(Script.Ref(dogScript))
                            dogScript.stopScript()
                        } else enqueueCallback {
                            onGrandpaCallback(this, this@DogStickScene, it)
                        }
                    }
                } else {
                    val planB = GoHouseBehavior()
                    // Paused makes the walk exact: GoTargetBehavior stops him right at the door.
                    planB.paused = true
                    enqueueScript(GoTargetBehavior(grandpa, planB))
                    enqueueCommand(GoneBehavior())
                }
            }

            private fun onGrandpaCallback(action: GrandpaGoAction, scene: DogStickScene, it: Script) {
                action.currentCommand = scene
            }
        }
    }

    companion object {
        /**
         * startX and backX are x distances from baseX, mirrored by
         * DirectionUtil.sign(humanDirection); petOffset places the dog and sausageOffset places
         * the sausage relative to grandpa.
         */
        private val startX = 120f
        private val backX = 517f
        private val petOffset = Vector2MP(55f, 2f)

        private val sausageOffset = Vector2MP(-80f, 15f)

        private val hiddenY = -190f

        private fun syncStickVisibility(script: ActorScript, scene: DogStickScene) {
            // checkNotNull throws IllegalStateException if track 0 has no entry.
            val te = checkNotNull(script.actor.trackEntries[0])
            // trackTime times 30 gives a frame count, so 0.7 gives 21; the stick therefore shows
            // only on frames 0 to 19.
            val frame = (te.trackTime * 30f).toInt()

            scene.stickActor.isVisible = frame < 20
        }

        private fun syncFakeStickVisibility(script: ActorScript, scene: DogStickScene) {
            // Syncs the stick's visibility with the animation.
            val te = checkNotNull(script.actor.trackEntries[0])
            val frame = (te.trackTime * 30f).toInt()

            scene.stickActor.isVisible = frame < 20
        }

        private fun syncCatchVisibility(script: ActorScript, scene: DogStickScene) {
            // Syncs the stick's visibility with the animation.
            val te = checkNotNull(script.actor.trackEntries[0])
            val frame = (te.trackTime * 30f).toInt()

            scene.stickActor.isVisible = frame < 20
        }

        private fun syncDropVisibility(script: DogStickScene.DropStickAction, scene: DogStickScene) {
            // Syncs the stick's visibility with the animation.
            val te = checkNotNull(script.owner.actor.trackEntries[0])
            val frame = (te.trackTime * 30f).toInt()

            // The comparison is strict, so the stick stays hidden through frame 20 and appears
            // from frame 21.
            scene.stickActor.isVisible = frame > 20
        }

        private fun placeSausage(scene: DogStickScene, grandpa: GrandpaActor, c: Script) {
            // Grandpa at (500, 30) puts the sausage at (420, 45).
            scene.sausageActor.worldPositionXZ = grandpa.worldPositionXZ.add(sausageOffset)
            scene.sausageActor.isVisible = true
        }

        private fun syncSausageVisibility(
            script: ActorScript,
            scene: DogStickScene,
            dog: DogActor
        ) {
            val te = checkNotNull(script.actor.trackEntries[0])
            val frame = (te.trackTime * 30f).toInt()

            // Both flags flip at the same frame: before 20 only the sausage shows, and from 20 on
            // only the dog's profile flag is set.
            scene.sausageActor.isVisible = frame < 20
            dog.profileVisible = frame >= 20
        }
    }
}
