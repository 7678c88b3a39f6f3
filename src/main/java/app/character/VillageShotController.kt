/*
 * Stages the village's characters for fixed scenes and for scripted scenes, reaching every
 * character, route and the landscape through the shared VillageLifePart. playShot builds a still
 * scene: each character is placed at a route node plus an offset, its animation is set, stopped
 * and moved to a fixed time. For the new-year shot it also sets the camera, music volume,
 * background, snowman, tree and house items. playTrack instead hands each character a script for
 * autumn, summer or winter, then sets the renderer's shadow. Every per-character step runs inside
 * whenLoaded, so nothing touches a character until that character has loaded.
 */
package app.character

import app.street.animal.TreeCatchBirdScript
import app.street.animal.YawnScript
import app.color.ColorTransform
import config.Globals
import cow.behavior.CowWanderScript
import app.dog.DiggingDogScript
import app.dog.HowlingDogScript
import app.dog.RunInDogScript
import app.grandma.GrandmaBenchScript
import app.grandma.GrandmaMilkCow
import app.scene.grandpa.GrandpaFishingScript
import app.scene.grandpa.IceSkatingScene
import app.scene.grandpa.SkiScene
import app.scene.grandpa.WorkoutScene
import app.tracks.HandTracks
import app.horse.HorseCarriage
import yo.lib.mp.gl.landscape.context.ColorUtil
import geom.Vector2
import path.Path
import rs.core.task.DelayTask
import app.ixritix.IxriTix

/**
 * Keeps no state of its own besides life; each method reads routes, characters, benchController
 * and the landscape from it.
 */
class VillageShotController(
    private val life: VillageLifePart,
) {
    /**
     * Cast again on every access, so it throws ClassCastException whenever life.landscape is not a
     * VillageLandscape.
     */
    val villageLandscape: VillageLandscape
        get() = life.landscape as VillageLandscape

    /**
     * Sets the global flag first, then attaches the snowman only when it has no parent, then sets
     * scene-wide state (audio, background, camera, tree, house, track speed), and only then queues
     * the per-character poses.
     */
    private fun setupNewYearShot() {
        Globals.newYearShot = true

        // Throws IllegalStateException when the snowman spine is absent, before any scene state
        // beyond the global flag has been changed.
        val snowmanSpine = checkNotNull(life.snowmanSpine)
        if (snowmanSpine.parent == null) {
            life.builder.addSnowman(life.snowmanSpine)
        }

        villageLandscape.context.audio.music.setVolume(0.25)
        villageLandscape.context.renderer.setBackgroundColor(0x6C798A)

        // Target is 68% across and 100 scaled pixels above the bottom; a 1000 by 600 camera with
        // pixelScale 2 gives (680, 400).
        val camera = villageLandscape.world.camera
        camera.targetPosition = Vector2(
            camera.getWidth() * 0.68f,
            camera.getHeight() - 100 * villageLandscape.world.pixelScale,
        )
        camera.zoom = 60f
        // recalculate runs before commit, so the committed camera already reflects the new target
        // and zoom 60.
        camera.recalculate()
        camera.commit()

        life.tree.setVisible(false)
        // Freezes the snowman's animation so the still scene does not move.
        snowmanSpine.setPlaying(false)
        // The snowman's parent must be a IxriTix by now; the cast or the check throws
        // otherwise.
        val snowmanActor = checkNotNull(snowmanSpine.parent as IxriTix?)
        snowmanActor.setDirection(2)
        snowmanActor.setX(snowmanActor.getX() + 40f)
        snowmanActor.setY(snowmanActor.getY() + 0f)
        snowmanActor.colorTransformEnabled = false

        // Tints the snowman's own colour transform with 0x8085A3 at full strength; the actor-level
        // transform was switched off just above.
        val snowmanColorTransform = snowmanSpine.requestColorTransform()
        ColorTransform.tint(snowmanColorTransform, 0x8085A3, 1f)
        snowmanSpine.setColorTransform(snowmanColorTransform)

        val newYearTree = villageLandscape.newYearTree
        // Limits the new-year tree to the range 550 to 690.
        newYearTree.setRangeStart(550f)
        newYearTree.setRangeEnd(690f)

        // Every house item is enabled, but only the first, third and fourth are shown.
        val house = villageLandscape.house
        for (item in house.items) {
            item.toggle.enabled = true
            item.toggle.setVisible(false)
        }
        house.items[0].toggle.setVisible(true)
        house.items[2].toggle.setVisible(true)
        house.items[3].toggle.setVisible(true)

        villageLandscape.trackManager.setSpeed(60f)

        // Anchor for grandpa, grandma and the cat: node 0 shifted 50 on the second axis, so a node
        // at (300, 200) yields (300, 250).
        val grandpaPosition = Vector2(life.routes().getNode(0).position)
        grandpaPosition.data[0] += 0f
        grandpaPosition.data[1] += 50f

        // Grandpa and grandma get the grey 0xB0B0B0 tint, the dog and cat 0xA9A48F; each call runs
        // once that character has loaded.
        life.grandpa.whenLoaded {
            setupWinterPattyCake(grandpaPosition, 0xB0B0B0, it)
        }
        life.grandma.whenLoaded {
            setupWinterConfusedActor(grandpaPosition, 0xB0B0B0, it)
        }
        life.dog.whenLoaded {
            setupHowlingIdle(this, 0xA9A48F, it)
        }
        life.cat.whenLoaded {
            setupSitLickStart(this, 0xA9A48F, it)
        }
    }

    /**
     * Places grandpa 80 left of the anchor, so with anchor (300, 250) he stands at x 220, z 250,
     * facing direction 2.
     */
    private fun setupWinterPattyCake(
        grandpaPosition: Vector2,
        winterTint: Int,
        t: IxriTix,
    ) {
        val skeleton = t.spineObject

        // Writes four ones followed by four zeros into the colour transform of each HandTracks
        // item slot.
        for (key in HandTracks.itemSlots()) {
            skeleton.setSlotColorTransform(key, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }

        t.spineObject.skeleton.setSkin("winter2")

        // Called after the skin change so the skeleton takes the setup pose before the animation
        // is applied.
        skeleton.skeleton.setToSetupPose()
        t.setWorldX(grandpaPosition.data[0] - 80)
        t.setWorldZ(grandpaPosition.data[1])
        t.setDirection(2)

        // Non-looping animation, stopped, then moved to 124/30, about 4.13 seconds, which holds
        // that single frame on screen; the other still setups repeat this pattern.
        val entry = skeleton.setAnimation(0, "patty_cake/confused", false)
        entry.stop()
        entry.setTrackTime(124f / 30f)

        val colorTransform = skeleton.requestColorTransform()
        ColorTransform.tint(
            colorTransform,
            winterTint,
            1.0f,
        )
        skeleton.setColorTransform(colorTransform)
    }


    /**
     * Grandma stands exactly on the anchor, 80 to the right of grandpa, facing direction 1, in the
     * same frozen frame but with the winter skin.
     */
    private fun setupWinterConfusedActor(
        grandpaPosition: Vector2,
        winterTint: Int,
        t: IxriTix,
    ) {
        t.spineObject.skeleton.setSkin("winter")
        t.setWorldX(grandpaPosition.data[0])
        t.setWorldZ(grandpaPosition.data[1])
        t.setVisible(true)
        t.setDirection(1)
        val skeleton = t.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "patty_cake/confused", false)
            entry.stop()
            entry.setTrackTime(124f / 30f)
        }

        val colorTransform = skeleton.requestColorTransform()
        ColorTransform.tint(
            colorTransform,
            winterTint,
            1.0f,
        )
        skeleton.setColorTransform(colorTransform)
    }

    /**
     * The controller argument is always this; the dog stands at node 13 shifted by (-90, -540),
     * frozen at 56/30, about 1.87 seconds into idle/howls.
     */
    private fun setupHowlingIdle(controller: VillageShotController, winterTint: Int, t: IxriTix) {
        val nodePosition = controller.life.routes().getNode(13).position

        t.setWorldX(nodePosition.data[0] - 90f)
        t.setWorldZ(nodePosition.data[1] - 540f)
        t.setVisible(true)
        t.setDirection(1)

        val skeleton = t.spineObject
        val entry = skeleton.setAnimation(0, "idle/howls", false)
        entry.stop()
        entry.setTrackTime(56f / 30f)

        val colorTransform = skeleton.requestColorTransform()
        ColorTransform.tint(colorTransform, winterTint, 1.0f)
        skeleton.setColorTransform(colorTransform)
    }

    /**
     * The cat stands at node 0 shifted by (-140, +50), level with grandpa on the second axis and
     * 60 further left than him, held at the very start of its animation.
     */
    private fun setupSitLickStart(controller: VillageShotController, winterTint: Int, t: IxriTix) {
        val nodePosition = controller.life.routes().getNode(0).position

        t.setWorldX(nodePosition.data[0] - 140f)
        t.setWorldZ(nodePosition.data[1] + 50f)
        t.setDirection(2)
        val skeleton = t.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "sit/sit_lick_front_start", false)
            entry.stop()
            entry.setTrackTime(0f / 30f)
        }

        val colorTransform = skeleton.requestColorTransform()
        ColorTransform.tint(
            colorTransform,
            winterTint,
            1.0f,
        )
        skeleton.setColorTransform(colorTransform)
    }

    /**
     * The summer shot only poses characters; it changes no camera, tint, audio or house settings.
     */
    private fun setupSummerShot() {
        this.life.grandpa.whenLoaded {
            setupBenchSleep(this, it)
        }
        this.life.grandma.whenLoaded {
            setupBenchIdle(this, it)
        }
        this.life.dog.whenLoaded {
            setupLyingIdle(this, it)
        }

        this.life.cat.whenLoaded {
            setupTreeIdle(this, it)
        }

        this.life.cow.whenLoaded {
            setupGrazing(this, it)
        }
    }

    /**
     * Grandpa and grandma both use node 34 raised 65 on z; their x differs only by what
     * benchController.computeOffset returns for each actor.
     */
    private fun setupBenchSleep(controller: VillageShotController, it: IxriTix) {
        val nodePosition = controller.life.routes().getNode(34).position


        it.setWorldX(nodePosition.data[0] + controller.life.benchController.computeOffset(it))
        it.setWorldZ(nodePosition.data[1] + 65f)

        it.setVisible(true)
        it.setDirection(1)

        val skeleton = it.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "bench/bench_sleep_start", false)
            entry.stop()

            // Holds bench_sleep_start two seconds in (60/30).
            entry.setTrackTime(60f / 30f)
        }
    }

    private fun setupBenchIdle(controller: VillageShotController, it: IxriTix) {
        val nodePosition = controller.life.routes().getNode(34).position


        it.setWorldX(nodePosition.data[0] + controller.life.benchController.computeOffset(it))
        it.setWorldZ(nodePosition.data[1] + 65f)

        it.setVisible(true)
        it.setDirection(1)

        val skeleton = it.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "bench/idle", false)
            entry.stop()

            entry.setTrackTime(0f / 30f)
        }
    }

    private fun setupLyingIdle(controller: VillageShotController, it: IxriTix) {
        // The dog lies 180 to the right of node 5.
        val nodePosition = controller.life.routes().getNode(5).position

        it.setWorldX(nodePosition.data[0] + 180f)
        it.setWorldZ(nodePosition.data[1])

        it.setVisible(true)
        it.setDirection(1)

        val skeleton = it.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "idle/lie_default", false)
            entry.stop()

            entry.setTrackTime(0f / 30f)
        }
    }

    private fun setupTreeIdle(controller: VillageShotController, it: IxriTix) {
        val treePosition = controller.life.routes().getNode(8).position

        // The cat takes node 8's position directly, with no offset.
        it.setWorldPositionXZ(treePosition)
        it.setVisible(true)
        it.setDirection(2)
        val skeleton = it.spineObject

        skeleton.apply {
            val entry = setAnimation(0, "idle/tree_idle", false)
            entry.stop()

            entry.setTrackTime(0f / 30f)
        }
    }

    /**
     * The cow stands 150 to the right of node 42.
     */
    private fun setupGrazing(controller: VillageShotController, it: IxriTix) {
        val nodePosition = controller.life.routes().getNode(42).position

        it.setWorldX(nodePosition.data[0] + 150f)
        it.setWorldZ(nodePosition.data[1])
        it.setVisible(true)
        it.setDirection(1)
        val skeleton = it.spineObject


        // Colour comes from ColorUtil using the scene, the cow's distance and the "ground" key,
        // and is applied before the animation is set.
        ColorUtil.apply(controller.villageLandscape.world.scene, skeleton.requestColorTransform(), it.distanceMeters, "ground")
        skeleton.applyColorTransform()

        skeleton.apply {
            val entry = setAnimation(0, "pasture/default_head_pinching_grass", false)
            entry.stop()

            entry.setTrackTime(0f / 30f)
        }
    }

    /**
     * The summer track starts scripts for grandpa, grandma, dog and cow; the cat is left as it is.
     */
    private fun setupSummerActors() {
        life.grandpa.whenLoaded {
            addGoldenFishTask(this, it)
        }

        this.life.grandma.whenLoaded {
            addBenchTask(this, it)
        }

        life.dog.whenLoaded {
            addHowlingTask(this, it)
        }

        life.cow.whenLoaded {
            addFarGrazeTask(this, it)
        }
    }

    private fun addGoldenFishTask(controller: VillageShotController, it: IxriTix) {
        // The naked_flowers animation is played at once, before the fishing script is handed over
        // to run.
        controller.life.grandpa.playAnimation("naked_flowers")
        val task = GrandpaFishingScript(controller.life.grandpa)
        task.setSpeedScale(1)
        task.fishType = "goldenFish"
        controller.life.grandpa.runScriptWhenLoaded(task)
    }

    private fun addBenchTask(controller: VillageShotController, it: IxriTix) {
        val task = GrandmaBenchScript(controller.life.grandma, 0)
        task.setSpeedScale(1)
        controller.life.grandma.runScriptWhenLoaded(task)
    }

    /**
     * The dog is moved to node 18 shifted by (-180, -10) and made visible before its howling
     * script is queued.
     */
    private fun addHowlingTask(controller: VillageShotController, it: IxriTix) {
        val nodePosition = controller.life.routes().getNode(18).position

        it.setWorldX(nodePosition.data[0] - 180f)
        it.setWorldZ(nodePosition.data[1] - 10f)

        it.setVisible(true)
        it.setDirection(2)

        val task = HowlingDogScript(controller.life.dog)
        controller.life.dog.runScriptWhenLoaded(task)
    }

    private fun addFarGrazeTask(controller: VillageShotController, it: IxriTix) {
        val task = CowWanderScript(controller.life.cow, 0)
        task.setStartMode("far_graze")
        controller.life.cow.runScriptWhenLoaded(task)
    }

    private fun setupWinterActors() {
        life.grandpa.whenLoaded {
            addRunThroughTask(this, it)
        }

        this.life.grandma.whenLoaded {
            setGrandmaScriptSpeed(this, it)
        }

        life.dog.whenLoaded {
            addRunInTask(this, it)
        }

        life.cat.whenLoaded {
            addYawnTask(this, it)
        }

        life.horse.whenLoaded {
            addFarWalkTask(this, it)
        }
    }

    /**
     * The 2700 ms delay starts before the ski script is handed over; when it ends, a second script
     * with a pending jump is sent to grandpa.
     */
    private fun addRunThroughTask(controller: VillageShotController, actor: IxriTix) {
        val task = SkiScene(actor)
        task.setSpeedScale(1)
        task.mode = "run_through"
        // Switches to the jump once the run-through has had time to play.
        val delayTask = DelayTask(2700L)
        delayTask.setOnFinishCallbackFun {
            addJumpAction(actor, controller)
        }
        delayTask.start()
        controller.life.grandpa.runScriptWhenLoaded(task)
    }

    private fun addJumpAction(
        actor: IxriTix,
        controller: VillageShotController,
    ) {
        val task = IceSkatingScene(actor)
        task.setSpeedScale(1)
        task.pendingAction = "jump"
        controller.life.grandpa.runScriptWhenLoaded(task)
    }

    /**
     * Only changes grandma's script speed to 3; no new script is started for her.
     */
    private fun setGrandmaScriptSpeed(controller: VillageShotController, it: IxriTix) {
        controller.life.grandma.setScriptSpeed(3)
    }

    private fun addRunInTask(controller: VillageShotController, it: IxriTix) {
        val task = RunInDogScript(controller.life.dog, 0L)
        controller.life.dog.runScriptWhenLoaded(task)
    }

    private fun addYawnTask(controller: VillageShotController, it: IxriTix) {
        controller.life.cat.runScriptWhenLoaded(YawnScript(it))
    }

    private fun addFarWalkTask(controller: VillageShotController, it: IxriTix) {
        // The carriage script is built with 6 and given the far_walk route.
        val task = HorseCarriage(controller.life.horse, 6)
        task.route = "far_walk"
        controller.life.horse.runScriptWhenLoaded(task)
    }

    private fun setupAutumnActors() {
        life.grandpa.whenLoaded {
            addWorkoutTask(this, it)
        }

        life.cow.whenLoaded {
            registerMilkSpawn(this, it)
        }

        life.cat.whenLoaded {
            addCatchBirdTask(this, it)
        }

        life.dog.whenLoaded {
            addDiggingTask(this, it)
        }
    }

    private fun addWorkoutTask(controller: VillageShotController, it: IxriTix) {
        // Grandpa's pose is reset before the workout script, built with 1 and the autumn season,
        // is queued.
        controller.life.grandpa.resetPose()

        val task = WorkoutScene(controller.life.grandpa, 1)
        task.setSpeedScale(1)
        task.season = "autumn"
        controller.life.grandpa.runScriptWhenLoaded(task)
    }

    /**
     * Milking waits for both loads: it is registered when the cow loads, and the inner it is
     * grandma's IxriTix, which shadows the cow argument.
     */
    private fun registerMilkSpawn(controller: VillageShotController, it: IxriTix) {
        // The milking script is started on grandma as soon as she is loaded as well.
        controller.life.grandma.whenLoaded {
            spawnInstantMilk(controller, it)
        }
    }

    private fun spawnInstantMilk(controller: VillageShotController, it: IxriTix) {
        val task = GrandmaMilkCow(controller.life.grandma)
        task.setMilkType("instant_milk")
        // Instant milk runs at speed scale 3.
        task.setSpeedScale(3)
        controller.life.grandma.runScriptWhenLoaded(task)
    }

    private fun addCatchBirdTask(controller: VillageShotController, it: IxriTix) {
        controller.life.cat.runScriptWhenLoaded(TreeCatchBirdScript(it))
    }

    private fun addDiggingTask(controller: VillageShotController, it: IxriTix) {
        val task = DiggingDogScript(controller.life.dog)
        controller.life.dog.runScriptWhenLoaded(task)
    }

    /**
     * Ids other than the two listed do nothing.
     */
    fun playShot(shotId: String) {
        when (shotId) {
            "village_summer" -> this.setupSummerShot()
            "village_new_year" -> this.setupNewYearShot()
        }
    }

    /**
     * Unknown track ids start no scripts, yet the shadow settings below are still applied; the
     * shadow is flipped only for autumn.
     */
    fun playTrack(trackId: String) {
        when (trackId) {
            "autumn" -> setupAutumnActors()
            "summer" -> setupSummerActors()
            "winter" -> setupWinterActors()
        }

        val shadow = villageLandscape.view.renderer.getShadow()
        shadow.setFlipped(trackId == "autumn")
        shadow.setDistance(0.16f)
        // Opacity is set to 250 and softness to 0.5 for every track.
        shadow.setOpacity(250f)
        shadow.setSoftness(0.50f)
    }
}
