/*
 * Builds the village scene's characters and props and attaches them to the shared layer in life,
 * which also supplies the background colour, route nodes, ticker and cached actors. Actor
 * factories create an actor on the landscape view, set its ticker and often its position, then
 * register load callbacks that set skins, tint shadow attachments with life.backgroundColor and
 * add the actor to life.layer, so a returned actor joins the layer only after it loads. The
 * load*Task methods build SpineLoadTask instances for skeletons inside grandpa.zip and pass the
 * SpineObject on only after a successful, uncancelled finish. The add* methods take such loaded
 * objects, wrap them in IxriTix, place them at a route node's position and add them to the layer.
 * Season-dependent skins and visibility are read once, when each add* method runs.
 */
package app.character

import village.animal.Pig
import app.ixritix.IxriTix
import village.tractor.Tractor
import app.street.animal.CatActor
import jh.ScriptAction
import jh.ScriptActor
import common.Config
import cow.behavior.CowActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import app.dog.DogActor
import app.grandma.Grandma
import rs.core.event.EventListener
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.SolidRect
import rs.lib.mp.pixi.TraceLine
import rs.lib.mp.spine.SpineAnimationData
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import app.scene.grandpa.GrandpaActor
import app.scene.grandpa.GrandpaSkinHelper
import geom.Vector2
import app.horse.Horse
import timer.Ticker
import app.color.ColorTransform

/**
 * Holds no state of its own; every factory reads from life, and getStickActor and getSosiskaActor
 * also write their cached actors back into it.
 */
class VillageBuilder(private val life: VillageLifePart) {
    /**
     * Position and ticker are set at once, but the orange skin and the addChild wait for loading,
     * so the returned cat is not yet in the layer.
     */
    fun createCat(): CatActor {
        val orange = CatActor(getLandscapeView())
        orange.worldX = -54f
        orange.worldY = 0f
        orange.worldZ = 326f
        orange.ticker = getTicker()
        orange.loadEvents.onLoaded {
            it.spineObject.skeleton.setSkin("orange")
            life.layer.addChild(it)
        }
        return orange
    }

    /**
     * The atlas page is built from the argument, e.g. "barn" becomes "barn.skel". After loading,
     * the "circle" attachment is tinted, the actor is added to the layer, and only then is its
     * ScriptAction run, so the script starts with the actor already in the layer.
     */
    fun createSkelActor(skel: String): ScriptActor {
        val actor = ScriptActor(getLandscapeView())
        actor.atlasPages = arrayOf(skel + ".skel")
        actor.loadEvents.onLoaded {
            it.spineObject.setAttachmentColor("circle", life.backgroundColor)
            life.layer.addChild(it)
            actor.runScript(ScriptAction(actor))
        }
        return actor
    }

    /**
     * The cow starts hidden, and nothing in this builder shows it again. Two callbacks are
     * registered: the skeleton callback adds "snd" events to the moo animations at frames 25 and
     * 60, and the load callback tints the shadow, updates bounds and adds the cow to the layer.
     */
    fun createCow(): CowActor {
        val cow = CowActor(getLandscapeView())
        cow.isVisible = false
        cow.ticker = getTicker()
        cow.loadEvents.onLoaded {
            cow.spineObject.setAttachmentColor("shadow", life.backgroundColor)
            // Bounds are refreshed after the shadow tint and before the cow joins the layer.
            cow.updateBounds()
            life.layer.addChild(it)
        }
        cow.loadEvents.onSkeletonLoaded {
            val stateData = it.spineObject.stateData
            stateData.addEvent("idle/moo_1", 25, "snd")
            stateData.addEvent("idle/moo_2_big", 60, "snd")
        }
        return cow
    }

    /**
     * Uses the same start position as createCat (-54, 0, 326). Unlike the cow, the dog is hidden
     * inside the load callback, so it becomes invisible only once loading finishes.
     */
    fun createDog(): DogActor {
        val dog = DogActor(getLandscapeView())
        dog.worldX = -54f
        dog.worldY = 0f
        dog.worldZ = 326f
        dog.ticker = getTicker()
        dog.loadEvents.onLoaded {
            it.spineObject.setSlotColorTransform("Dog_profile-sausage_1", ColorTransform.brightness(0f))
            // The shadow slot is tinted through a colour transform rather than an attachment
            // colour.
            it.spineObject.setSlotColorTransform("Shadow", ColorTransform.tint(life.backgroundColor))
            it.isVisible = false
            life.layer.addChild(it)
        }
        return dog
    }

    /**
     * The empty skeleton callback adds no events. The trace is toggled from showActorTrace as it
     * reads at load time, so a later change of that flag does not reach this actor through this
     * code.
     */
    fun createGrandma(): Grandma {
        val grandma = Grandma(getLandscapeView())
        grandma.isVisible = false
        grandma.ticker = getTicker()
        grandma.loadEvents.onSkeletonLoaded {}
        grandma.loadEvents.onLoaded {
            val spn = it.spineObject
            spn.skeleton.setSkin("russian")
            spn.setAttachmentColor("shadow", life.backgroundColor)
            life.layer.addChild(it)
            toggleTrace(grandma, getLandscape().showActorTrace)
        }
        return grandma
    }

    /**
     * Sound events go onto the skeleton as soon as it loads, through setupWoodcutterEvents. The
     * full load callback then sets the holiday skin, applies a brightness 0 transform to three
     * slots, tints the glare attachment and updates bounds before adding the actor to the layer
     * and toggling its trace.
     */
    fun createGrandpa() : GrandpaActor {
        val grandpa = GrandpaActor(getLandscapeView())
        grandpa.loadEvents.onSkeletonLoaded {
            setupWoodcutterEvents(it)
        }
        grandpa.loadEvents.onLoaded {
            val spn = grandpa.spineObject
            spn.skeleton.setSkin("holiday")
            spn.setSlotColorTransform("hat", ColorTransform.brightness(0f))
            spn.setSlotColorTransform("hat_1", ColorTransform.brightness(0f))
            spn.setSlotColorTransform("wite", ColorTransform.brightness(0f))
            spn.setAttachmentColor("fx_0003_glare_1", life.backgroundColor)
            it.updateBounds()
            life.layer.addChild(it)
            toggleTrace(grandpa, getLandscape().showActorTrace)
        }
        return grandpa
    }

    /**
     * Sets the grey skin and tints the horse shadow, then refreshes bounds before adding the horse
     * to the layer.
     */
    fun createHorse() : Horse {
        val horse = Horse(getLandscapeView())
        horse.ticker = getTicker()
        horse.loadEvents.onLoaded {
            val spn = horse.spineObject
            spn.skeleton.setSkin("grey")
            spn.setAttachmentColor("shadow_horse", life.backgroundColor)
            it.updateBounds()
            life.layer.addChild(it)
        }
        return horse
    }

    /**
     * After loading, the pig is marked as playing, but its tracks are cleared, empty animations
     * are set with a zero mix and the skeleton is reset to its setup pose, so it holds that pose
     * until other code sets an animation. It is hidden both at creation and again after loading.
     */
    fun createPig() : Pig {
        val pig = Pig(getLandscapeView())
        pig.isVisible = false
        pig.ticker = getTicker()
        pig.loadEvents.onLoaded {
            val spn = pig.spineObject
            spn.isPlaying = true
            spn.state.clearTracks()
            spn.state.setEmptyAnimations(0f)
            spn.skeleton.setToSetupPose()
            it.isVisible = false
            life.layer.addChild(it)
        }
        return pig
    }

    /**
     * Tints the tractor shadow and refreshes bounds before the layer add, matching the horse.
     */
    fun createTractor() : Tractor {
        val tractor = Tractor(getLandscapeView())
        tractor.ticker = getTicker()
        tractor.loadEvents.onLoaded {
            it.spineObject.setAttachmentColor("shadow_tractor", life.backgroundColor)
            it.updateBounds()
            life.layer.addChild(it)
        }
        return tractor
    }

    /**
     * Sits at route node 8, the same node as addTree, with worldZ one greater than the tree's.
     * Visibility follows the season id read at call time: "autumn" or "winter" shows it, and any
     * other id such as "summer" hides it. A mix of 0 switches animations without blending, and
     * culling is turned off for this object.
     */
    fun addTreeAdd(spineObject: SpineObject) {
        // data[0] feeds worldX and data[1] feeds worldZ, here and in every other add* method.
        val p = life.routes().getNode(8).position
        val treeAdd = IxriTix(getLandscapeView(), spineObject)
        treeAdd.setName("tree_add_spn")
        treeAdd.animationOverride = "storm_leaf"
        treeAdd.setZOrderUpdateEnabled(true)
        treeAdd.setScale(0.78124994f)
        treeAdd.worldX = p.data[0]
        treeAdd.worldY = 0f
        treeAdd.worldZ = p.data[1] + 1
        treeAdd.updateBounds()
        getLayer().addChild(treeAdd)
        val seasonId = getLandscape().context.model.season.getId()
        treeAdd.isVisible = seasonId in listOf("autumn", "winter")
        spineObject.setDefaultMix(0f)
        spineObject.setPlaying(true)
        spineObject.setUseCulling(false)
    }

    /**
     * Defers the mood indicator until the grandpa actor reports it has loaded.
     */
    fun initScene() {
        life.grandpa.whenLoaded {
            addMoodIndicator(it)
        }
    }

    /**
     * grandpa.start() runs on every call; only the bar depends on the debug flags. The bar is 100
     * wide with x at -50, so it spans -50 to 50 around the parent's origin. Its y is -1.3 times
     * the hit rect height, e.g. a height of 80 gives -104, and a null hitRect gives 0.
     */
    private fun addMoodIndicator(spn: IxriTix) {
        life.grandpa.start()
        // Debug-only mood bar shown above grandpa
        if (Config.isDebug && !Config.hideDebugUi) {
            val bar = SolidRect()
            bar.setWidth(100f)
            bar.setHeight(5f)
            bar.setX(-50f)
            val hitRect = life.grandpa.hitRect
            bar.setY((hitRect?.height ?: 0f) * -1.3f)
            bar.setColor(0x000000)
            spn.addChild(bar)
            // The white inner bar is a child of the black bar, so it moves and hides with it; it
            // starts at the same size, and the outer bar is hidden at the end.
            val innerBar = SolidRect()
            innerBar.setName("mood_indicator")
            innerBar.setWidth(bar.getWidth())
            innerBar.setHeight(bar.getHeight())
            innerBar.setX(0f)
            innerBar.setY(0f)
            innerBar.setColor(0xffffff)
            bar.addChild(innerBar)
            bar.setVisible(false)
        }
    }

    /**
     * Only builds and returns the task. The finish callback forwards task.obj, and onLoaded is not
     * called when the task is cancelled or unsuccessful.
     */
    fun loadWellTask(onLoaded: (SpineObject?) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("well.skel"))
        task.setOnFinishCallbackFun {
            // A cancelled or failed load returns silently, so the caller gets no signal of the
            // failure.
            if (task.isCancelled || !task.isSuccess) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }

        return task
    }

    /**
     * Same pattern as loadWellTask, for tree_add.skel; its result feeds addTreeAdd.
     */
    fun loadTreeAddTask(onLoaded: (SpineObject?) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("tree_add.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }

        return task
    }

    /**
     * Same pattern, but before forwarding the object it adds sound events to the tree's shake and
     * kick animations.
     */
    fun loadTreeTask(onLoaded: (SpineObject?) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("tree.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess) return@setOnFinishCallbackFun
            // requireNotNull throws IllegalArgumentException if a successful task still has a null
            // object.
            val obj = requireNotNull(task.obj)
            val stateData = obj.stateData
            stateData.addEvent("kick_apple_tree", 57, "snd")
            stateData.addEvent("shake_apple_tree", 63, "snd")
            stateData.addEvent("shake_apple_tree_mega", 70, "snd")
            stateData.addEvent("shake_apple_tree_mega", 80, "snd")
            stateData.addEvent("shake_apple_tree_mega", 90, "snd")
            stateData.addEvent("shake_apple_tree_mega", 100, "snd")
            stateData.addEvent("shake_apple_tree_mega", 112, "snd")
            stateData.addEvent("shake_apple_tree_mega", 117, "snd")
            // Each mega2 frame is one frame before a mega frame: 70 becomes 69, 80 becomes 79, 90
            // becomes 89, 100 becomes 99, 112 becomes 111 and 117 becomes 116.
            stateData.addEvent("shake_apple_tree_mega2", 69, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 79, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 89, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 99, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 111, "snd")
            stateData.addEvent("shake_apple_tree_mega2", 116, "snd")
            onLoaded(task.obj)
        }

        return task
    }

    /**
     * Same pattern as loadWellTask, for wood_log.skel.
     */
    fun loadWoodLogTask(onLoaded: (SpineObject?) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("wood_log.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }

        return task
    }

    /**
     * Same pattern, for snowman.skel; addSnowman accepts the nullable result.
     */
    fun loadSnowmanTask(onLoaded: (SpineObject?) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("snowman.skel"))
        task.setOnFinishCallbackFun {
            if (task.isCancelled || !task.isSuccess) return@setOnFinishCallbackFun
            onLoaded(task.obj)
        }

        return task
    }

    /**
     * Listens on onFinishSignal instead of the finish callback and hands over a non-null object;
     * checkNotNull throws IllegalStateException if a successful task has none.
     */
    fun loadDoorTask(onLoaded: (SpineObject) -> Unit) : SpineLoadTask {
        val task = SpineLoadTask(getLandscape().renderer, getLandscape().assetManager, getZipPath(), "grandpa", arrayOf("door.skel"))
        task.onFinishSignal.add(object : EventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                if (task.isCancelled || !task.isSuccess) return
                onLoaded(checkNotNull(task.obj))
            }
        })

        return task
    }

    /**
     * worldZ takes the node's value with no offset, while addTreeAdd uses one more and addSnowman
     * offsets the node. The skin name is the season id, so the skeleton needs a skin with each
     * season's id.
     */
    fun addTree(treeObj: SpineObject) : IxriTix {
        val p = life.routes().getNode(8).position
        val tree = IxriTix(getLandscapeView(), treeObj)
        tree.setName("tree_spn")
        tree.animationOverride = "idle"
        tree.setZOrderUpdateEnabled(true)
        tree.setScale(0.78124994f)
        tree.worldX = p.data[0]
        tree.worldZ = p.data[1]
        tree.updateBounds()
        getLayer().addChild(tree)
        val seasonId = getLandscape().context.model.season.getId()
        treeObj.setDefaultMix(0.25f)
        treeObj.isPlaying = true
        treeObj.skeleton.setSkin(seasonId)
        treeObj.skeleton.setToSetupPose()
        treeObj.setAttachmentColor("tree_shadow", life.backgroundColor)
        // Track 0 loops idle. Track 1 loops idle_storm at alpha 0, so it adds nothing to the pose
        // until its alpha is raised.
        treeObj.state.setAnimation(0, "idle", true)
        treeObj.state.setAnimation(1, "idle_storm", true).alpha = 0f
        treeObj.setAttachment("swing", "")
        treeObj.setAttachment("swing2", "")
        return tree
    }

    /**
     * The skin is set and the skeleton reset before the wrapper is built. The well sits at route
     * node 33 with worldZ two greater than the node's value.
     */
    fun addWell(wellObj: SpineObject) {
        val seasonId = getLandscape().context.model.season.getId()
        wellObj.skeleton.setSkin(seasonId)
        wellObj.skeleton.setToSetupPose()
        wellObj.setSlotColorTransform("well", floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        val p = life.routes().getNode(33).position
        val wellActor = IxriTix(getLandscapeView(), wellObj)
        wellActor.setName("well_spn")
        wellActor.animationOverride = "animation"
        wellActor.setZOrderUpdateEnabled(true)
        wellActor.setScale(0.78124994f)
        wellActor.worldX = p.data[0]
        wellActor.worldY = 0f
        wellActor.worldZ = p.data[1] + 2
        wellActor.updateBounds()
        getLayer().addChild(wellActor)
    }

    /**
     * A null object returns before anything is built or added.
     */
    fun addSnowman(snowmanSpn: SpineObject?) {
        if (snowmanSpn == null) return
        // The snowman is offset from node 8, e.g. a node at (200, 300) gives worldX 290 and worldZ
        // 220 + 1 = 221.
        val p = life.routes().getNode(8).position.add(Vector2(90f, -80f))
        val snowmanActor = IxriTix(getLandscapeView(), snowmanSpn)
        snowmanActor.setName("snowman_spn")
        snowmanActor.animationOverride = "idle"
        snowmanActor.setZOrderUpdateEnabled(true)
        snowmanActor.setScale(0.78124994f)
        snowmanActor.direction = 1
        snowmanActor.worldX = p.data[0]
        snowmanActor.worldY = 0f
        snowmanActor.worldZ = p.data[1] + 1
        snowmanActor.updateBounds()
        getLayer().addChild(snowmanActor)
        val seasonId = getLandscape().context.model.season.getId()
        // Shown only when the season id is exactly "winter".
        snowmanActor.isVisible = seasonId == "winter"
        snowmanSpn.setDefaultMix(0f)
        snowmanSpn.isPlaying = true
        // setup runs before update on the snowman's skeleton.
        GrandpaSkinHelper.setup(snowmanSpn)
        GrandpaSkinHelper.update(snowmanSpn)
    }

    /**
     * A cached actor gets the callback at once if it is loaded, and otherwise when its skeleton
     * loads. With no cached actor, a new one is created from "stick.skel" and stored in life, and
     * the callback is not used on that call.
     */
    fun getStickActor(onLoaded: ((IxriTix) -> Unit)? = null): IxriTix {
        val spn = life.stickActor
        if (spn != null) {
            if (spn.isLoaded) {
                onLoaded?.invoke(spn)
            } else {
                spn.loadEvents.onSkeletonLoaded {
                    onLoaded?.invoke(spn)
                }
            }
            return spn
        }
        val created = createIxriTix("grandpa", "stick", "grandpa", "animation", 0.78124994f)
        life.stickActor = created
        return created
    }

    /**
     * Same caching rule as getStickActor, for life.sosiskaActor: the callback is ignored on the call
     * that creates the actor.
     */
    fun getSosiskaActor(onLoaded: ((IxriTix) -> Unit)? = null): IxriTix {
        val spn = life.sosiskaActor
        if (spn != null) {
            if (spn.isLoaded) {
                onLoaded?.invoke(spn)
            } else {
                spn.loadEvents.onSkeletonLoaded {
                    onLoaded?.invoke(spn)
                }
            }
            return spn
        }
        val created = createIxriTix("grandpa", "sosiska", "grandpa", "animation", 0.78124994f)
        life.sosiskaActor = created
        return created
    }

    /**
     * Runs from grandpa's skeleton-loaded callback and adds every grandpa sound and clap event to
     * the shared animation data; the helpers below each cover one animation group.
     */
    private fun setupWoodcutterEvents(actor: IxriTix) {
        val stateData = actor.spineObject.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("mini_scene/kick_the_apple_tree", 13, "snd")
        stateData.addEvent("mini_scene/kick_the_winter_tree", 15, "snd")
        stateData.addEvent("apple/shake_apple_tree", 16, "snd")
        stateData.addEvent("apple/shake_apple_tree", 39, "snd")
        stateData.addEvent("apple/shake_apple_tree", 62, "snd")
        stateData.addEvent("apple/shake_apple_tree", 82, "snd")
        stateData.addEvent("apple/shake_apple_tree_mega", 30, "snd")
        addPattyCakeEvents(stateData)
        addDigEvents(stateData)
        addDigHoleEvents(stateData)
        addShovelEvents(stateData)
        addHoleEvents(stateData)
        // The treasure throw uses the ground-drop event rather than "snd".
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
    }

    private fun addShovelEvents(stateData: SpineAnimationData) {
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addHoleEvents(stateData: SpineAnimationData) {
        // The concatenation yields the event name "snd_ru/hoo", at frames 30 and 60.
        stateData.addEvent("diging/hole_shovel", 30, "snd_" + "ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_" + "ru/hoo")
    }

    private fun addDigHoleEvents(stateData: SpineAnimationData) {
        // Each start frame gets a spade tick 20 frames later and a ground drop 50 frames later,
        // e.g. 70 gives 90 and 120, and 615 gives 635 and 665. Nine starts give eighteen events.
        for (frame in arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)) {
            stateData.addEvent("diging/dig_hole", frame + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", frame + 50, "snd_ground_drop")
        }
    }

    private fun addDigEvents(stateData: SpineAnimationData) {
        // Uses the same +20 and +50 offsets as one dig_hole cycle starting at 0.
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * In default, clap and clap_double alternate. Frame 300 of consolation2 emits after_candy_pass
     * instead of a clap.
     */
    private fun addPattyCakeEvents(stateData: SpineAnimationData) {
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    // Adds or removes the trace line drawn for the actor
    private fun toggleTrace(actor: IxriTix, enabled: Boolean) {
        // Returns when the trace state already matches the request, e.g. a non-null trace with
        // enabled true, or a null trace with enabled false.
        if ((actor.trace != null) == enabled) return
        if (enabled) {
            // Built from the scene's root layer and life.layer, then added to that same life.layer
            // through getLayer.
            val trace = TraceLine(life.sceneView.rootLayer, life.layer)
            trace.setColor(0x00FF33)
            trace.setAlpha(1f)
            trace.setLineWidth(2f)
            trace.setName(actor.name + "_trace")
            getLayer().addChild(trace)
            actor.trace = trace
        } else {
            // This branch runs only when enabled is false and a trace exists, so checkNotNull does
            // not throw here.
            getLayer().removeChild(checkNotNull(actor.trace))
        }
    }

    private fun getLandscapeView(): LandscapeView {
        return getLandscape().view
    }

    private fun getLayer(): Container {
        return life.layer
    }

    private fun getLandscape(): VillageLandscape {
        return life.getVillageLandscape()
    }

    /**
     * Appends the archive name to the landscape root, e.g. "root" becomes "root/grandpa.zip";
     * every load*Task reads from this archive.
     */
    private fun getZipPath(): String {
        return getLandscape().rootPath + "/grandpa.zip"
    }

    /**
     * Reads the holder on each call, so each actor gets whatever ticker the holder has when the
     * actor is created.
     */
    fun getTicker(): Ticker = life.tickerHolder.ticker

    /**
     * Applies the same shadow tint that the factory callbacks use, for actors built elsewhere.
     */
    fun applyShadowColor(actor: IxriTix) {
        actor.spineObject.setAttachmentColor("shadow", life.backgroundColor)
    }

    /**
     * Carts carry two shadow attachments, and both get the background colour.
     */
    fun applyCartShadowColor(actor: IxriTix) {
        val spn = actor.spineObject
        spn.setAttachmentColor("shadow_cart", life.backgroundColor)
        spn.setAttachmentColor("shadow_cart2", life.backgroundColor)
    }

    /**
     * The season id picks the skin; the stump loops "animation" on track 0 and sits at route node
     * 35 with worldZ two greater than the node's value.
     */
    fun addStump(stumpObj: SpineObject) {
        getLandscape().context.model.season.getId().let { seasonId ->
            stumpObj.skeleton.setSkin(seasonId)
            stumpObj.skeleton.setToSetupPose()
            stumpObj.state.setAnimation(0, "animation", true)
            val p = life.routes().getNode(35).position
            val stump = IxriTix(getLandscapeView(), stumpObj).apply {
                animationOverride = "animation"
                setName("stump_spn")
                setZOrderUpdateEnabled(true)
                setScale(0.78124994f)
                worldX = p.data[0]
                worldY = 0f
                worldZ = p.data[1] + 2
            }
            stump.updateBounds()
            getLayer().addChild(stump)
        }
    }

    /**
     * fileName goes to skeletonName, while the skeletonName argument becomes the actor name and
     * the atlas page. getStickActor's arguments give name "stick", skeletonName "grandpa" and
     * atlasPages ["stick.skel"]. The actor starts hidden. Once it loads, the callback runs before
     * the layer add, and if life.isBlocked is true neither step happens, so the actor never joins
     * the layer.
     */
    fun createIxriTix(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        scale: Float,
        onLoaded: (IxriTix) -> Unit = {}
    ): IxriTix {
        val actor = IxriTix(getLandscapeView())
        actor.setVisible(false)
        actor.name = skeletonName
        actor.skeletonName = fileName
        actor.atlasName = atlasName
        actor.atlasPages = arrayOf("$skeletonName.skel")
        actor.animationOverride = defAnimation
        actor.setScale(scale)
        actor.whenLoaded { _ ->
            if (!life.isBlocked) {
                onLoaded(actor)
                life.layer.addChild(actor)
            }
        }
        return actor
    }
}
