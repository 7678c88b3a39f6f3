/*
 * Runs the village scene's life layer. It loads Spine skeletons for the door, well, stump, tree,
 * tree overlay and, conditionally, the snowman through a started CompositeTask. On attach it
 * places those props through VillageBuilder, creates the animal and villager actors, and
 * subscribes to context, sky and weather changes. The sky handler bends the tree and picks a snow
 * or leaf storm effect from the wind speed, and named commands chain whenLoaded callbacks so a
 * scene starts only once its actors are loaded. createTasks must assign the required skeletons
 * before doAfterAttach, which throws on a null one; doDetach unsubscribes and disposes actors, and
 * doDispose frees skeletons and the runtime spine manager.
 */
package app.character

import animation.SpineManager
import animation.SpineManagerProvider
import app.behavior.GoTargetBehavior
import app.dog.DogRoadWalkAction
import app.dog.DogActor
import app.grandma.Grandma
import app.horse.Horse
import app.scene.DogStickScene
import app.scene.PattyCakeScene
import app.scene.SnowballScenario
import app.scene.grandpa.DogFetchScene
import app.scene.grandpa.GrandpaActor
import app.scene.grandpa.GrandpaDiggingScene
import app.scene.grandpa.SnowmanScene
import app.ixritix.IxriTix
import app.street.animal.CatActor
import chicken.ChickenFlock
import common.Config
import util.DirectionUtil
import controller.DoorController
import controller.BenchController
import cow.behavior.CowActor
import events.EventQueue
import path.Path
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.random.Random
import landscapecore.TorteRenBase
import app.navigation.NavigationModule
import poses.Pose
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorContainerHelper
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import spine.SpineService
import util.Color
import geom.Vector2
import app.util.MathUtil
import village.animal.Pig
import village.tractor.Tractor
import village.tractor.TractorDriveScript
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class VillageLifePart(landscape: VillageLandscape, path: String) : TorteRenBase(landscape, path) {
    /**
     * Creates the actors and the prop load tasks and places the props; it is given this part so it
     * can reach the container and view.
     */
    val builder: VillageBuilder = VillageBuilder(this)
    /**
     * Holds the delayed "rain" event; onWeatherChange adds and removes it, and doDetach cancels
     * and disposes it.
     */
    val eventQueue: EventQueue = EventQueue()
    /**
     * The lateinit actors below are assigned by initControllers during doAfterAttach; reading one
     * earlier throws, which is why disposeActors and some commands check isInitialized first.
     */
    lateinit var grandpa: GrandpaActor
    lateinit var grandma: Grandma
    lateinit var dog: DogActor
    lateinit var cat: CatActor
    lateinit var horse: Horse
    lateinit var cow: CowActor
    lateinit var pig: Pig
    lateinit var tree: IxriTix
    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController
    private lateinit var tractor: Tractor
    /**
     * The prop skeletons are filled in by the assign callbacks that createTasks passes to the
     * loaders, and doDispose disposes them.
     */
    private var doorSpine: SpineObject? = null
    private var wellSpine: SpineObject? = null
    private var stumpSpine: SpineObject? = null
    var treeSpine: SpineObject? = null
        private set
    private var treeAddSpine: SpineObject? = null
    /**
     * Stays null when createTasks skipped the snowman load.
     */
    var snowmanSpine: SpineObject? = null
    /**
     * Id of the manager registered with the Spine runtime bridge in doAttach; doDispose resets it
     * to 0 before destroying that manager.
     */
    var spineManagerId: Long = 0
        private set
    /**
     * Released in doDetach.
     */
    var sceneBridge = SceneBridge(this)
        private set
    /**
     * Lazy, so the manager is built from stage on the first read of spineManager, which is
     * doAttach at the latest.
     */
    private val spineManagerLazy by lazy {
        createSpineManager()
    }
    /**
     * Rebuilt on each attach and by refreshRoutes; routes() reads its path.
     */
    private val routeGraph: RouteGraph = RouteGraph(landscape)
    /** The road along the front, left to right: the horse's near route and the tractor's road. */
    val roadNodeIds = listOf(24, 5, 0, 23, 1, 21, 22)
    /** The pasture row before the fence, left to right: the horse's far route, where the cow roams. */
    val pastureNodeIds = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    /**
     * Attached to the view in doAfterAttach.
     */
    val navigation: NavigationModule = NavigationModule(this)

    /** The shared stick and sausage props of the dog games. */
    var stickActor: IxriTix? = null
    var sosiskaActor: IxriTix? = null

    /**
     * Name of the tree overlay storm effect last started on track 0; empty when none is running.
     */
    private var currentAnim = ""

    val shotController: VillageShotController = VillageShotController(this)

    /**
     * Creates the flock and all actors but starts none of them. It runs on attach and again when
     * actors are switched off, after disposeActors, so fresh instances replace the disposed ones.
     */
    private fun initControllers() {
        chickenFlock = ChickenFlock(view)
        grandpa = builder.createGrandpa()
        grandma = builder.createGrandma()
        dog = builder.createDog()
        horse = builder.createHorse()
        cow = builder.createCow()
        pig = builder.createPig()
        cat = builder.createCat()
        tractor = builder.createTractor()
    }

    /**
     * Called from doAfterAttach only when Config.isDebug is set.
     */
    private fun initDebug() {
    }

    /**
     * Each actor is checked for initialization because disposal can run before initControllers
     * has assigned them.
     */
    private fun disposeActors() {
        if (this::chickenFlock.isInitialized) chickenFlock.dispose()
        if (this::dog.isInitialized && !dog.isDisposed()) dog.dispose()
        if (this::cat.isInitialized && !cat.isDisposed()) cat.dispose()
        if (this::horse.isInitialized && !horse.isDisposed()) horse.dispose()
        if (this::cow.isInitialized && !cow.isDisposed()) cow.dispose()
        if (this::pig.isInitialized && !pig.isDisposed()) pig.dispose()
        if (this::tractor.isInitialized && !tractor.isDisposed()) tractor.dispose()
        if (this::grandma.isInitialized && !grandma.isDisposed()) grandma.dispose()
        if (this::grandpa.isInitialized && !grandpa.isDisposed()) grandpa.dispose()
    }

    /**
     * Null or already disposed skeletons are skipped, so a second call on the same object does
     * nothing.
     */
    private fun disposeSpine(skeletonActor: SpineObject?) {
        if (skeletonActor != null && !skeletonActor.isDisposed()) {
            skeletonActor.dispose()
        }
    }

    val spineManager: SpineManager
        get() = spineManagerLazy

    private fun createSpineManager(): SpineManager {
        return SpineManagerProvider.create(stage)
    }

    /**
     * Copies the current play state into the spine manager, registers a runtime manager under this
     * part's info id, and listens for the ignore-actors setting; that listener is removed in
     * doDispose, not in doDetach.
     */
    override fun doAttach() {
        spineManager.isPlay = isPlaying()
        spineManagerId = (SpineService.runtime().bridge()).createSpineManager(info.id)
        Config.ignoreActors.add(this::onIgnoreActorsChange)
    }

    // True while the snowman was built less than a week ago.
    private fun isSnowmanOld(): Boolean {
        // Worked example: a snowman built three days ago gives 259200000 elapsed, which is within
        // the limit, so this returns true; a timestamp in the future gives a negative difference
        // and also returns true.
        return view.context.moment.getTime() - landscape.landscapeInfo.getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    /**
     * Each loader hands its skeleton to an assign callback. The group is started before it is
     * returned, so loading is already under way when the caller receives it.
     */
    override fun createTasks(): Task {
        val group = CompositeTask()
        group.add(this.builder.loadDoorTask { assignDoorSpine(it) })
        group.add(this.builder.loadWellTask { assignWellSpine(it) })
        group.add(this.builder.loadWoodLogTask { assignStumpSpine(it) })
        group.add(this.builder.loadTreeTask { assignTreeSpine(it) })
        group.add(this.builder.loadTreeAddTask { assignTreeAddSpine(it) })
        // The snowman skeleton is loaded only when it may be shown: when the age check passes, when
        // it is forced, or in demo or still mode. Otherwise snowmanSpine stays null.
        if (this.isSnowmanOld() || isSnowmanForced || Config.isDemoMode || Config.isStillMode) {
            group.add(this.builder.loadSnowmanTask { assignSnowmanSpine(it) })
        }
        group.start()
        return group
    }

    /**
     * Teardown order: stop the door controller, release the bridge, take the prop skeletons out of
     * their containers, dispose the stick and sausage props, then dispose the container's children
     * and the actors. The skeleton objects themselves survive until doDispose.
     */
    override fun doDetach() {
        log("[" + this.info.id + "] === LifePart.doDetach()")
        if (this::doorController.isInitialized) doorController.detach()
        sceneBridge.release()
        detachSpine(container.getChildByName("door_spn"), doorSpine)
        detachSpine(container.getChildByName("well_spn"), wellSpine)
        detachSpine(container.getChildByName("stump_spn"), stumpSpine)
        detachSpine(container.getChildByName("tree_spn"), treeSpine)
        detachSpine(container.getChildByName("tree_add_spn"), treeAddSpine)
        if (stickActor != null) {
            stickActor!!.dispose()
            stickActor = null
        }
        if (sosiskaActor != null) {
            sosiskaActor!!.dispose()
            sosiskaActor = null
        }
        // The snowman container is searched recursively. With no snowman at all, both sides are
        // null and match, and detachSpine then returns early on the null container.
        val snowmanContainer = container.getChildByNameOrNullRecursive("snowman_spn")
        if (this.snowmanSpine?.parent == snowmanContainer) {
            detachSpine(snowmanContainer, this.snowmanSpine)
        }
        container.disposeChildren()
        disposeActors()
        // Removes the same method references doAfterAttach added, so a later attach does not
        // receive duplicate notifications.
        landscape.context.onChange.remove(this::onLandscapeContextChange)
        landscape.view.sky().onChange.remove(this::onSkyChange)
        this.landscape.view.context.weather.onChange.remove(this::onWeatherChange)
        eventQueue.cancelAll()
        eventQueue.dispose()
        log("[" + this.info.id + "] === ~LifePart.doDetach()")
    }

    override fun doDispose() {
        log("[" + this.info.id + "] === LifePart.doDispose()")
        // Disposing twice throws here, before any resource is touched.
        if (isDisposed) throw IllegalStateException("LifePart is already disposed")
        disposeSpine(this.doorSpine)
        disposeSpine(this.wellSpine)
        disposeSpine(this.stumpSpine)
        disposeSpine(this.treeSpine)
        disposeSpine(this.treeAddSpine)
        disposeSpine(this.snowmanSpine)
        spineManager.dispose()
        Config.ignoreActors.remove(this::onIgnoreActorsChange)
        super.doDispose()
        // The id is read and the field cleared first. If the consistency check fails, the
        // exception is thrown before destroySpineManager runs.
        val id = this.spineManagerId
        this.spineManagerId = 0
        if (!SpineService.runtime().checkConsistency(id)) {
            throw IllegalStateException("Check failed.")
        }
        SpineService.runtime().bridge().destroySpineManager(id)
        log("[" + this.info.id + "] === ~LifePart.doDispose()")
    }

    /**
     * Assumes createTasks has finished. The door, well, stump, tree and tree overlay skeletons
     * must be set, or the matching line below throws IllegalStateException.
     */
    override fun doAfterAttach() {
        log("[" + this.info.id + "] === LifePart.doAfterAttach()")
        ActorContainerHelper.prepare(this.container)
        routeGraph.refresh()
        navigation.attach(view)
        // Cleared so the first onSkyChange below starts a storm effect even if the same one ran
        // before detach.
        currentAnim = ""
        landscape.context.onChange.add(this::onLandscapeContextChange)
        landscape.view.sky().onChange.add(this::onSkyChange)
        this.landscape.view.context.weather.onChange.add(this::onWeatherChange)
        doorController = DoorController(if (this.doorSpine != null) this.doorSpine!! else throw IllegalStateException("Required value was null."), view)
        benchController = BenchController(view)
        // Actors are always created, but they are started only when actors are not ignored and
        // neither still nor demo mode is on.
        initControllers()
        if (!Config.ignoreActors.value && !Config.isStillMode && !Config.isDemoMode) {
            startActors()
        }
        this.builder.addWell(if (this.wellSpine != null) this.wellSpine!! else throw IllegalStateException("Required value was null."))
        this.builder.addStump(if (this.stumpSpine != null) this.stumpSpine!! else throw IllegalStateException("Required value was null."))
        this.tree = this.builder.addTree(if (this.treeSpine != null) this.treeSpine!! else throw IllegalStateException("Required value was null."))
        this.builder.addTreeAdd(if (this.treeAddSpine != null) this.treeAddSpine!! else throw IllegalStateException("Required value was null."))
        // The forced flag, which createTasks also checks, adds the snowman regardless of its age.
        if (this.isSnowmanOld() || isSnowmanForced) {
            this.builder.addSnowman(this.snowmanSpine)
        }
        // Applies the current wind once at attach; later changes arrive through the sky listener.
        onSkyChange(null)
        if (Config.isDebug) {
            initDebug()
        }
        log("[" + this.info.id + "] === ~LifePart.doAfterAttach()")
    }

    /**
     * Turns the wind speed into a load between 0 and 1, uses it as the alpha of track 1 on the
     * tree skeleton, and turns the tree overlay to face the wind. It also picks a storm effect
     * band for that overlay and sets its playback speed.
     */
    private fun onSkyChange(event: DeltaEvent?) {

        val sign = sign(landscape.context.windSpeed)
        val windStrength = abs(landscape.context.windSpeed)
        // Worked example: a wind speed of 10 gives 100 × 0.6125 / 137.8125 ≈ 0.444. A speed of 15
        // reaches exactly 1.0, and any faster speed is clamped to 1.
        val windLoad = min(max(windStrength * windStrength * 0.6125f / 137.8125f, 0.0f), 1.0f)
        if (this.treeSpine == null) {
            return
        }
        // A missing tree state or track 1 entry ends the handler before the overlay is touched.
        // The alpha takes the opposite sign to the wind, so a positive wind gives a negative
        // alpha.
        var state: SpineAnimationState = this.treeSpine!!.getState() ?: return
        var entry: SpineTrackEntry = state.getCurrent(1) ?: return
        entry.setAlpha(-sign * windLoad)
        // The overlay must be an Actor child named "tree_add_spn" with a loaded skeleton;
        // otherwise only the tree is updated.
        val add = container.getChildByName("tree_add_spn") as? Actor ?: return
        if (this.treeAddSpine == null) {
            return
        }
        val addState = this.treeAddSpine!!.getState() ?: return
        // A positive wind gives direction 1; a zero or negative wind gives 2.
        add.setDirection(if (sign > 0.0f) 1 else 2)
        var effectEntry = addState.getCurrent(0)
        val season = landscape.context.info.season.id
        // The bands are: below 0.2 no effect; 0.2 up to 0.333 the first effect; up to 0.666 the
        // second; above that the third. Winter uses snow effects and every other season uses leaf
        // effects, so a load of 0.444 in winter picks "winter_storm_snow2".
        var effect = if (season == "winter") {
            when {
                windLoad < 0.2f -> ""
                windLoad < 0.333f -> "winter_storm_snow"
                windLoad < 0.666f -> "winter_storm_snow2"
                else -> "winter_storm_snow3"
            }
        } else {
            when {
                windLoad < 0.2f -> ""
                windLoad < 0.333f -> "autumn_storm_leaf"
                windLoad < 0.666f -> "autumn_storm_leaf2"
                else -> "autumn_storm_leaf3"
            }
        }
        // With no effect, the running entry only stops looping, so it ends after its current cycle
        // instead of being cut off.
        if (effect == "") {
            if (effectEntry != null) {
                effectEntry.setLoop(false)
            }
            // Cleared, so a return to the same band starts the effect again.
            this.currentAnim = ""
        } else if (this.currentAnim != effect) {
            this.currentAnim = effect
            effectEntry = addState.setAnimation(0, effect, true)
        }
        // Worked example: load 0.444 gives 0.444 × 1.2 + 0.35 ≈ 0.883. A load of 0.1 is clamped to
        // 0.2 and gives 0.59, and a load of 1.0 gives 1.55.
        if (effectEntry != null) {
            effectEntry.setTimeScale(MathUtil.clamp(windLoad, 0.2f, 1.0f) * 1.2f + 0.35f)
        }
    }

    /**
     * Rain queues one "rain" event with a delay argument of 8000, and the contains check stops
     * repeated weather updates from queuing more. When the rain stops, the event is removed
     * whether or not it has fired.
     */
    private fun onWeatherChange(event: Any?) {
        if (view.context.weather.state.rain.isRaining()) {
            if (!eventQueue.contains("rain")) {
                eventQueue.start(EventQueue.Event("rain", null, 0), 8000)
            }
        } else {
            eventQueue.remove("rain")
        }
    }

    /**
     * builder.initScene runs before any actor starts. Grandpa is not started directly in this
     * method.
     */
    private fun startActors() {
        builder.initScene()
        dog.start()
        cow.start()
        horse.start()
        tractor.start()
        grandma.start()
        cat.start()
        chickenFlock.start()
    }

    override fun onEnabledChange(value: Boolean) {
        // Playback follows the enabled flag passed here.
        spineManager.isPlay = value
    }

    /**
     * Each required prop loader must deliver a skeleton; null throws inside the load callback.
     */
    private fun assignDoorSpine(value: SpineObject?) {
        this.doorSpine = value ?: throw IllegalStateException("Required value was null.")
    }

    private fun assignWellSpine(value: SpineObject?) {
        this.wellSpine = value ?: throw IllegalStateException("Required value was null.")
    }

    private fun assignStumpSpine(value: SpineObject?) {
        this.stumpSpine = value ?: throw IllegalStateException("Required value was null.")
    }

    private fun assignTreeSpine(value: SpineObject?) {
        this.treeSpine = value ?: throw IllegalStateException("Required value was null.")
    }

    private fun assignTreeAddSpine(value: SpineObject?) {
        this.treeAddSpine = value ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * The snowman is optional, so null is stored as is.
     */
    private fun assignSnowmanSpine(value: SpineObject?) {
        this.snowmanSpine = value
    }

    /**
     * Does nothing unless the container is a live Actor and a skeleton is given. Otherwise it
     * removes the skeleton and gives the actor an empty DisplayObject as content.
     */
    private fun detachSpine(container: DisplayObject?, spine: SpineObject?) {
        val actor = container as? Actor
        if (actor == null || actor.isDisposed()) return
        if (spine == null) return
        actor.removeChild(spine)
        actor.content = DisplayObject()
    }

    /**
     * Picks direction 1 or 2 with equal chance, sets flag 1 and cargo type 0, then hands the
     * script to the tractor.
     */
    private fun driveTractor(actor: IxriTix) {
        val drive = TractorDriveScript(tractor)
        drive.direction = if (Random.nextFloat() < 0.5f) 1 else 2
        drive.flags = 1u
        drive.setCargoType(0)
        tractor.runScript(drive)
    }

    /**
     * Same drive as driveTractor except that no cargo type is set.
     */
    private fun driveTractorCart(actor: IxriTix) {
        val drive = TractorDriveScript(tractor)
        drive.direction = if (Random.nextFloat() < 0.5f) 1 else 2
        drive.flags = 1u
        tractor.runScript(drive)
    }

    /**
     * The chicken flock is refreshed only on a full context change or a time zone change.
     */
    private fun onLandscapeContextChange(event: DeltaEvent) {
        val changes = event.delta as LandscapeContextDelta
        if (changes.all || changes.timeZone) {
            chickenFlock.update()
        }
    }

    /**
     * Used as the load callback for the stick prop when nothing has to happen on load.
     */
    private fun noopHandler(actor: IxriTix) {

    }

    /**
     * Chains two load waits, grandpa and then the dog, before playDogGrandpaScene runs with the
     * given flags; the actor arguments passed along are ignored.
     */
    fun scheduleGrandpaScene(flags: UInt) {
        this.grandpa.whenLoaded { actor -> this.scheduleDogGrandpaScene(flags, actor) }
    }

    private fun scheduleDogGrandpaScene(flags: UInt, actor: IxriTix) {
        this.dog.whenLoaded { theDog -> this.playDogGrandpaScene(flags, theDog) }
    }

    private fun startDog(actor: IxriTix) {
        this.dog.startEntranceScript()
    }

    private fun startHorse(actor: IxriTix) {
        this.horse.scheduleScript()
    }

    private fun startCow(actor: IxriTix) {
        this.cow.scheduleIdle()
    }

    private fun startCat(actor: IxriTix) {
        this.cat.scheduleApproachScript()
    }

    private fun idleCat(actor: IxriTix) {
        this.cat.scheduleDestinationScript()
    }

    private fun moveHorse(actor: IxriTix) {
        val cue = this.horse.createRandomIdle(true)
        this.horse.runScriptWhenLoaded(
            cue
        )
    }

    /**
     * Passes flag 1, which takes the branch in playDogGrandpaScene that places the dog directly at
     * the game.
     */
    private fun scheduleDogAction(actor: IxriTix) {
        this.scheduleGrandpaScene(1u)
    }

    private fun scheduleDogPlay(actor: IxriTix) {
        this.dog.whenLoaded { theDog -> this.scheduleDogAction(theDog) }
    }

    private fun restGrandma(actor: IxriTix) {
        this.grandma.startWalking()
    }

    private fun idleGrandma(actor: IxriTix) {
        this.grandma.updateBehavior()
    }

    /**
     * Runs once grandpa is loaded and waits for grandma in turn, so playPattyCake sees both actors
     * loaded.
     */
    private fun scheduleGrandmaPattyCake(flags: UInt, actor: IxriTix) {
        this.grandma.whenLoaded { grandmaActor ->
            this.playPattyCake(flags, grandmaActor)
        }
    }

    /**
     * Entry point of the patty-cake chain; the default flags of 0 reach both go behaviors
     * unchanged.
     */
    fun schedulePattyCake(flags: UInt = 0u) {
        this.grandpa.whenLoaded { actor -> this.scheduleGrandmaPattyCake(flags, actor) }
    }

    /**
     * Marks both villagers busy with the same activity, then gives each one a go behavior with its
     * own scene setup and the same flags.
     */
    private fun playPattyCake(flags: UInt, actor: IxriTix) {
        this.grandpa.setActivity("patty_cake")
        this.grandma.setActivity("patty_cake")
        val grandmaGo = GoTargetBehavior(
            this.grandma,
            PattyCakeScene.GrandmaGoSetup()
        )
        grandmaGo.flags = flags
        this.grandma.runScript(grandmaGo)
        val grandpaGo = GoTargetBehavior(
            this.grandpa,
            PattyCakeScene.GrandpaGoSetup()
        )
        grandpaGo.flags = flags
        this.grandpa.runScript(grandpaGo)
    }

    /**
     * Same two-step load chain as schedulePattyCake, ending in playSnowball.
     */
    fun scheduleSnowball(flags: UInt) {
        this.grandpa.whenLoaded { actor -> this.scheduleGrandmaSnowball(flags, actor) }
    }

    private fun scheduleCatAction(actor: IxriTix) {
        this.cat.whenLoaded { catActor -> this.playGrandmaCat(catActor) }
    }

    private fun scheduleGrandmaSnowball(flags: UInt, actor: IxriTix) {
        this.grandma.whenLoaded { grandmaActor ->
            this.playSnowball(flags, grandmaActor)
        }
    }

    /**
     * Mirrors playPattyCake with the snowball scenes for each villager.
     */
    private fun playSnowball(flags: UInt, actor: IxriTix) {
        this.grandpa.setActivity("snowball")
        this.grandma.setActivity("snowball")
        val grandmaGo = GoTargetBehavior(
            this.grandma,
            SnowballScenario.SnowballGrandmaScene()
        )
        grandmaGo.flags = flags
        this.grandma.runScript(grandmaGo)
        val grandpaGo = GoTargetBehavior(
            this.grandpa,
            SnowballScenario.SnowballGrandpaScene()
        )
        grandpaGo.flags = flags
        this.grandpa.runScript(grandpaGo)
    }

    /**
     * Sets up a stick game between grandpa and the dog. The scene is attached to grandpa first,
     * because the stick position and the dog's facing and surface come from it, and grandpa's go
     * behavior is started last.
     */
    private fun playDogGrandpaScene(flags: UInt, actor: IxriTix) {
        this.grandpa.setActivity("play_dog_grandpa")
        val scene = DogStickScene(this.grandpa, this.dog)
        scene.humanDirection = 2
        // humanDirection 2 is also the facing the dog is given on the entering branch.
        scene.step = 5
        this.grandpa.attachScript(scene)
        // The stick actor from the builder is placed at the dog position computed by the scene,
        // then made visible.
        val stick = this.builder.getStickActor { noopHandler(it) }
        stick.setWorldPositionXZ(scene.dogPosition)
        stick.setVisible(true)
        // Flag bit 1 places the dog directly at the throw action's spot, where its play script
        // starts at once. Without it, the dog enters from beyond the viewport edge at the scene's
        // facing and surface and is asked to walk to the game.
        if ((flags and 1u) != 0u) {
            this.dog.pose = Pose.STAND
            this.dog.setActivity("play_dog_grandpa")
            val dogWalk = DogRoadWalkAction(this.dog)
            dogWalk.setNextAction(scene.DogPlayTrigger())
            this.dog.runScript(dogWalk)
        } else {
            this.dog.setDirection(DirectionUtil.toDirection(scene.humanDirection))
            this.dog.spot = scene.currentRoadIndexType
            val dogWalk = DogRoadWalkAction(this.dog)
            dogWalk.startEntering()
            this.dog.runScript(dogWalk)
            this.dog.handleRequest("play_dog_grandpa")
        }
        // Grandpa walks to the game with the same flags as the dog setup.
        val task = GoTargetBehavior(this.grandpa, scene.GrandpaScene())
        task.flags = flags
        this.grandpa.runScript(task)
    }

    private fun playGrandmaCat(actor: IxriTix) {
        this.grandma.playCatInteraction(1)
    }

    private fun playGrandpaAction(actor: IxriTix) {
        this.grandpa.playMiniScene()
    }

    private fun playGrandpaFish(actor: IxriTix) {
        this.grandpa.playFishing(1)
    }

    /**
     * Runs from the callback given to grandma's bench script under the "mona" command.
     */
    private fun playGrandpaMona() {
        this.grandpa.playMonaLisa(
            1,
            2
        )
    }

    /**
     * Rebuilds the route graph outside of attach.
     */
    fun refreshRoutes() {
        this.routeGraph.refresh()
    }

    /**
     * The constructor receives a VillageLandscape, and this cast recovers it from the base class's
     * property.
     */
    fun getVillageLandscape(): VillageLandscape {
        return landscape as VillageLandscape
    }

    /**
     * Only events whose action is 0 are handled. The listed key codes map to the numbered and test
     * commands, and every other key is ignored.
     */
    override fun handleEvent(e: KeyEvent) {
        if (e.action() != 0) return
        when (e.keyCode()) {
            11 -> dispatchCommand("4")
            10 -> dispatchCommand("3")
            9 -> dispatchCommand("2")
            8 -> dispatchCommand("1")
            31 -> dispatchCommand("test_cat")
            32 -> dispatchCommand("test_dog")
            35 -> dispatchCommand("test_grandpa")
            36 -> dispatchCommand("test_horse")
            41 -> dispatchCommand("test_grandma")
            51 -> dispatchCommand("test_cow")
            else -> return
        }
    }

    /**
     * Winter gives a tinted colour at lower alpha; every other season gives black at a higher
     * alpha.
     */
    val backgroundColor: Color
        get() {
            if (view.context.season.id == "winter") {
                return Color(0.0f, 0.0f, 0.5019608f, 0.13725491f)
            }
            return Color(0.0f, 0.0f, 0.0f, 0.27450982f)
        }

    /**
     * The change is posted to the thread controller rather than applied in the setting's callback.
     */
    fun onIgnoreActorsChange(value: Boolean) {
        context.threadController.post(
            {
                // A change posted shortly before detach is dropped, so no actors are made after it.
                if (isAttached()) applyAttachState(value) })
    }

    /**
     * Switching actors off (true) disposes them and creates new, unstarted ones; switching back on
     * (false) starts the instances created then.
     */
    private fun applyAttachState(value: Boolean) {
        if (value) {
            disposeActors()
            initControllers()
        } else {
            startActors()
        }
    }

    /**
     * Returns false when the part is disabled, the name is null or the name is unknown. Arms
     * without their own return fall through to the shared return true after the when.
     */
    override fun runCommand(name: String?): Boolean {
        if (!isEnabled) return false
        if (name != null) {
            when (name) {
                "1" -> {
                    log("1")
                    // Grandpa loaded, then the dog, then the dog game with flag 1, through
                    // scheduleDogPlay and scheduleGrandpaScene.
                    grandpa.whenLoaded { scheduleDogPlay(it) }
                    return true
                }

                "2" -> {
                    log("2")
                    tractor.whenLoaded { driveTractor(it) }
                    return true
                }

                "yoga" -> this.grandpa.playYoga(1)
                "bucket" -> this.grandpa.playBucket()
                "turns" -> this.grandpa.playStroll()
                "pig_chase" -> this.grandpa.playPigChase()
                "grandma_cat_play" -> this.grandma.whenLoaded { actor ->
                    this.scheduleCatAction(actor)
                }

                "cat" -> {
                    this.cat.whenLoaded { catActor -> this.idleCat(catActor) }
                    return true
                }

                "milk" -> this.grandma.runMilkCowScript(2)
                "dog" -> {
                    // Only this arm and "test_cat" check initialization; the other arms assume
                    // initControllers has run.
                    if (this@VillageLifePart::dog.isInitialized) {
                        this.dog.startWalkScript()
                    }
                    return true
                }

                "cow" -> {
                    this.cow.scheduleRandomWander()
                    return true
                }

                "cart" -> {
                    // Waits for grandpa to load, then starts a random idle script for the horse.
                    this.grandpa.whenLoaded { actor -> this.moveHorse(actor) }
                    return true
                }

                "tractor" -> {
                    this.tractor.whenLoaded { actor -> this.driveTractorCart(actor) }
                    return true
                }

                "grandma" -> {
                    this.grandma.whenLoaded { actor -> this.idleGrandma(actor) }
                    return true
                }

                "horse" -> {
                    // Picks one of the script indices 0, 1 and 6 with equal chance.
                    val list = listOf(0, 1, 6)
                    val index = list.random(Random)
                    val cue = this.horse.createScriptFor(index, true)
                    this.horse.runScriptWhenLoaded(
                        cue
                    )
                    return true
                }

                "snowman" -> {
                    val snowmanScene = SnowmanScene(this.grandpa)
                    // Combined flags 1u or 2u give 3u.
                    snowmanScene.flags = 1u or 2u
                    this.grandpa.runScript(snowmanScene)
                }

                "patty_cake" -> schedulePattyCake(1u)
                "snowball" -> scheduleSnowball(1u)
                "sleigh" -> this.grandpa.playSleigh(1)
                "swim" -> this.grandpa.playWaterAction(false)
                "dog_play" -> {
                    val fetchScene = DogFetchScene(this.grandpa)
                    fetchScene.flags = 1u or 2u
                    this.grandpa.runScriptWhenLoaded(
                        fetchScene
                    )
                }

                "axe" -> this.grandpa.playAxe()
                "duck" -> this.grandpa.playWaterAction(true)
                "mona" -> run {
                    // Grandma's bench script gets flags 1 or 2, which is 3, and the callback then
                    // starts grandpa's Mona Lisa scene.
                    this.grandma.runBenchScript(1 or 2) {
                        this.playGrandpaMona()
                    }
                    return true
                }

                "book" -> this.grandpa.playOnBench(3, 1)
                "fish" -> this.grandpa.whenLoaded { actor -> this.playGrandpaFish(actor) }
                "sunbathe" -> this.grandpa.playSunbathe(1)
                "guitar" -> this.grandpa.playOnBench(1, 1)
                "tamburin" -> this.grandpa.playDance(1)
                "ski" -> this.grandpa.playSki(1)
                "scythe" -> this.grandpa.playScythe()
                "artist" -> this.grandpa.playArtist(0)
                "kite" -> this.grandpa.playKite()
                "cup" -> this.grandpa.playCoffee(1u or 2u)
                "balalayka" -> this.grandpa.playOnBench(2, 1)
                "skating" -> this.grandpa.playSkating(1)
                "tree" -> this.grandpa.playTree(1)
                "mushroom" -> this.grandpa.playMushroom(1)
                "thinking" -> this.grandpa.playThinking(1)
                "spade" -> run {
                    // Digging uses flag 1 only, unlike the snowman and fetch scenes, which set 3.
                    val diggingScene = GrandpaDiggingScene(this.grandpa)
                    diggingScene.flags = 1u
                    this.grandpa.runScript(diggingScene)
                    return true
                }

                "test_dog" -> {
                    this.dog.whenLoaded { actor -> this.startDog(actor) }
                    return true
                }

                "test_cat" -> {
                    if (this@VillageLifePart::cat.isInitialized) {
                        this.cat.whenLoaded { actor -> this.startCat(actor) }
                    }
                    return true
                }

                "workout" -> this.grandpa.playWorkout(1)
                "test_cow" -> {
                    this.cow.whenLoaded { actor -> this.startCow(actor) }
                    return true
                }

                "test_horse" -> {
                    this.horse.whenLoaded { actor -> this.startHorse(actor) }
                    return true
                }

                "test_grandpa" -> {
                    this.grandpa.whenLoaded { actor -> this.playGrandpaAction(actor) }
                    return true
                }

                "bench" -> this.grandpa.playBench(0)
                "test_grandma" -> {
                    this.grandma.whenLoaded { actor -> this.restGrandma(actor) }
                    return true
                }

                else -> return false
            }
            return true
        }
        return false
    }

    /** Set once the part is detached: props that finish loading later are not shown. */
    val isBlocked get() = !isAttached()

    /** The screen x of the view's edge on side [direction]: 0 on the left (1), the view's width on the right (2). */
    fun getViewportEdgeX(direction: Int): Float = if (direction == 1) 0f else view.getWidth()

    // The milk bowl by the door, which grandma serves and the cat drinks from.
    val milkState = MilkState()

    /** The village's route graph (its nodes and edges). */
    fun routes(): Path = routeGraph.path()

    /** The ids of all the village's nodes, the default route set. */
    fun defaultNodeIds() = routes().nodeIds

    /** Node positions are world positions: the village's origin is the world's. */
    fun origin() = Vector2(0f)

    /**
     * The actor takes this part's ticker, so it advances with the part.
     */
    fun addActor(actor: IxriTix) {
        actor.ticker = tickerHolder.ticker
    }

    /**
     * Grandpa's day: his own life, started with the village's actors (VillageBuilder.initScene).
     * The horse takes him on its cart or sleigh only while it runs.
     */
    val grandpaSchedule = GrandpaSchedule()

    /**
     * Inner class, so start reaches this part's grandpa; calling it before initControllers has run
     * throws because grandpa is lateinit.
     */
    inner class GrandpaSchedule {
        /** Set when grandpa's day starts (GrandpaActor.start). */
        var started = false

        fun start() = grandpa.start()
    }

    /**
     * The flag is shared by every instance. A change affects the next createTasks and
     * doAfterAttach, not props that are already loaded.
     */
    companion object {
        // When set, the snowman is added on attach regardless of its age.
        private var isSnowmanForced = false

        fun setSnowmanForced(value: Boolean) {
            isSnowmanForced = value
        }
    }
}
