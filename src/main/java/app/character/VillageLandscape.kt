/*
 * Builds a village scene. doInit sets up the view and camera, then adds layers to a season group:
 * trees, firs, a life part, balloons, birds, snow, ground, road and clouds. The life part holds
 * the fence, house, pond, well and New Year tree, and the foreground sits directly in the root
 * group. Wind and a sound controller are created in doInit and follow play changes. Later hooks
 * keep the scene current: updateLayout installs a new projector, screenshots and tracks go to the
 * life part's shot controller, and landscape changes refresh routes and the trace flag. The
 * companion holds depth constants and the UI atlas loading step.
 */
package app.character

import audio.SoundController
import balloons.Balloons
import clouds.Clouds
import common.Config
import app.math.XRange
import garland.Garland
import house.House
import parts.HorsePartBase
import landscape.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import geom.Vector2
import newyear.NewYearTree
import parts.Birds
import parts.Foreground
import parts.GroundLayer
import parts.GroundStrip
import parts.LandscapeGroup
import projection.Projector
import resource.LoadResult
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.core.task.WrapperTask
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.LineShape
import rs.lib.mp.pixi.TextureAtlasTask
import season.Season
import wind.WindModel
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageLandscape : Landscape() {
    private var showDebugGrid = false
    /**
     * This caches the landscape info's show_actor_trace flag. It is reread on trace updates and on
     * landscape changes, and other classes read it through showActorTrace.
     */
    private var traceFlag = false
    /**
     * The lateinit fields are set in doInit. Reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var foreground: Foreground
    private lateinit var balloons: Balloons
    private lateinit var soundController: SoundController
    private lateinit var windModel: WindModel
    internal lateinit var house: House
    internal lateinit var newYearTree: NewYearTree

    private fun loadTraceFlag() {
        this.traceFlag = getLandscapeInfo().getBoolean("show_actor_trace")
    }

    /**
     * Draws 100 lines in each direction. They start at world x -2500 and depth 50 and are 50 units
     * apart, projected with the current projector. For example, i = 10 gives dx = 0.1, x = -2000
     * and depth = 550.
     */
    private fun drawDebugGrid(container: Container) {
        val gridBreak = 100
        for (i in 0 until gridBreak) {
            var lineEnd: Vector2
            var lineStart: Vector2
            val dx = i.toFloat() / gridBreak
            val x = 5000f * dx + -2500f
            lineStart = Vector2(x, 50f)
            lineEnd = Vector2(x, 5050f)
            var line = LineShape()
            line.setColor(0xff8888)
            line.setAlpha(0.8f)
            // Y is projected with x = 0, so each point's screen height depends only on its depth.
            line.setStart(Vector2(projector.projectX(lineStart.data[0], lineStart.data[1]), projector.projectY(0f, lineStart.data[1])))
            line.setEnd(Vector2(projector.projectX(lineEnd.data[0], lineEnd.data[1]), projector.projectY(0f, lineEnd.data[1])))
            line.setThickness(0.25f)
            var actor: DisplayObject = LandscapeActor(getView(), line)
            actor.setName("debug_gride")
            container.addChild(actor)

            val depth = 50f + 5000f * dx
            lineStart = Vector2(-2500f, depth)
            lineEnd = Vector2(2500f, depth)
            line = LineShape()
            line.setColor(0xff0000)
            line.setAlpha(0.8f)
            line.setStart(Vector2(projector.projectX(lineStart.data[0], lineStart.data[1]), projector.projectY(0f, lineStart.data[1])))
            line.setEnd(Vector2(projector.projectX(lineEnd.data[0], lineEnd.data[1]), projector.projectY(0f, lineEnd.data[1])))
            line.setThickness(0.25f)
            actor = LandscapeActor(getView(), line)
            actor.setName("debug_gride")
            container.addChild(actor)
        }
    }

    /**
     * This is assigned in doInit. getTimeOfDay reports its spineManagerId, so calling getTimeOfDay
     * before init throws.
     */
    internal lateinit var life: VillageLifePart

    override fun getTimeOfDay(): Long = life.spineManagerId

    /**
     * Wind and sound are released first, then the season actions and the climate watcher, and the
     * base landscape last.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        this.seasonActions.dispose()
        this.climateWatcher.dispose()
        super.doDispose()
    }

    override fun doInit() {
        // Season actions and the climate watcher are property initializers, so they already exist
        // when init is called here, before the view is built.
        this.seasonActions.init()
        this.climateWatcher.init()
        val view = LandscapeView(this)
        view.setCameraRange(15f, 2f)
        view.setPixelRatio(2.0833333f)
        view.setZoom(1f)
        view.setFocalDepth(1200f)
        setView(view)
        val group = LandscapeGroup()
        group.setContentName(null)
        group.setFolderName("season")
        view.rootGroup.add(group)
        // The wind model must exist before the sound controller, which takes it as input at the
        // end of this method.
        val wind = WindModel()
        wind.setContext(getContext())
        wind.setPlay(isPlay())
        windModel = wind
        val trees: HorsePartBase = Trees()
        trees.setDistance(2000f)
        group.add(trees)
        val firs: HorsePartBase = GroundStrip("firs", 800f)
        firs.setMaxDistance(1200f)
        group.add(firs)
        // life is assigned before the fence, house, pond and tree are added to it below. Those
        // parts live inside life, not directly in the season group.
        life = VillageLifePart(this, "life")
        life.setInteractive(true)
        life.setMaxDistance(1200f)
        group.add(life)
        val balloons = Balloons("balloons", "ground")
        // The altitude scales with the view scale, while the distance stays fixed.
        balloons.setAltitude(672 * view.getScale())
        balloons.setDistance(900f)
        group.add(balloons)
        this.balloons = balloons
        val birds = Birds(600f, "birds", "ground")
        birds.birdName = "crow"
        birds.setFlockSize(125f)
        birds.setDistance(850f)
        group.add(birds)
        val snow = SeasonEffect()
        snow.setMaxDistance(1200f)
        snow.setSeason(Season.Kind.WINTER)
        group.add(snow)
        val ground = GroundLayer("ground", 700f, 2000f)
        ground.repeatX = true
        ground.setMaxDistance(1200f)
        group.add(ground)
        val road = GroundStrip("road", 700f)
        road.tiled = true
        road.setMaxDistance(1200f)
        group.add(road)
        val groundFront = GroundStrip("ground_front", 700f)
        groundFront.tiled = true
        groundFront.setMaxDistance(1200f)
        group.add(groundFront)
        // Depths come from the companion constants: the fence is at 1700 and the house at 1220.
        // The pond bottom is at 960, the pond top at 1140 and the well at 950.
        val fence = GroundStrip("fence", FENCE_Z)
        life.add(fence)
        val house = House(HOUSE_Z)
        house.setAnchorX(384.75f)
        house.setAnchorY(595.85f)
        life.add(house)
        this.house = house
        val houseGroundCover = GroundStrip("house_ground_cover", HOUSE_Z)
        life.add(houseGroundCover)
        val garland = Garland("garland_mc")
        garland.setDistance(HOUSE_Z)
        life.add(garland)
        // The tree sits 200 units behind the house at depth 1420, and its x is 580.
        val newYearTree = NewYearTree(HOUSE_Z + 200f, "newyearTree", null)
        newYearTree.setAnchorX(TREE_X)
        newYearTree.setAnchorY(680f)
        newYearTree.scale = 1.2f
        life.add(newYearTree)
        this.newYearTree = newYearTree
        val well = GroundStrip("well_rocks", HOUSE_Z - 270f)
        life.add(well)
        val pondBottom: HorsePartBase = GroundStrip("pond_bottom", POND_BOTTOM_Z)
        pondBottom.setFlat(true)
        life.add(pondBottom)
        val pondTop = GroundStrip("pond_top", POND_TOP_Z)
        life.add(pondTop)
        // The foreground goes into the root group, not the season group. It is disabled when
        // Config.simplified is set.
        foreground = Foreground("foreground")
        foreground.setDensity(0.9f)
        foreground.setMinStep(30f)
        foreground.setMinSpread(200f)
        foreground.setMaxSpread(600f)
        foreground.assetPath = "landscape/foreground/burdocks2"
        foreground.setMaxDistance(2000f)
        foreground.setContentName(null)
        foreground.setEnabled(!Config.simplified)
        view.rootGroup.add(foreground)
        val clouds = Clouds()
        clouds.heightRange = XRange(500f, 628f)
        clouds.distanceRange = XRange(1200f, 2000f)
        group.add(clouds)
        // The sound controller is built from the wind model and started at once with the current
        // play state. doPlayChange keeps wind and sound in step after that.
        val soundController = SoundController(getContext(), windModel)
        soundController.setPlay(isPlay())
        soundController.start()
        this.soundController = soundController
    }

    override fun doPlayChange(playing: Boolean) {
        windModel.setPlay(playing)
        soundController.setPlay(playing)
    }

    /**
     * While showDebugGrid is set, each call draws a grid into the life container before the trace
     * flag is reloaded.
     */
    override fun updateTraceFlag() {
        super.updateTraceFlag()
        if (this.showDebugGrid) {
            drawDebugGrid(life.container)
        }
        this.loadTraceFlag()
    }

    /**
     * A new projector is built on each layout pass, so centre, offset and camera height follow the
     * view's current width and scale. For example, a view 1000 wide at scale 1 gives centre x 500,
     * offset y -130 and camera height 760.
     */
    override fun updateLayout() {
        super.updateLayout()
        val view: LandscapeView = getView()
        val projector = Projector()
        projector.setOffsetY(view.getScale() * -130f)
        projector.setCenterX(view.getWidth() / 2f)
        projector.setCameraHeight(760 * view.getScale())
        projector.setFocalLength(570f)
        projector.setCameraDistance(800f)
        view.setProjector(projector)
    }

    override fun loadTasks(parent: CompositeTask) {
        // With no load result, nothing is queued. Otherwise a wrapper task waits on the result
        // and, when it finishes, may add the UI atlas task to the same parent.
        val content = getContext().getLoadResult()
        if (content != null) {
            val task: Task = WrapperTask(content)
            task.setOnFinishCallbackFun({ createLoadingTask(content, this, parent, it) })
            parent.add(task)
        }
    }

    /**
     * The callback runs right after playShot is called.
     */
    override fun onScreenshot(shotId: String, callback: () -> Unit) {
        life.shotController.playShot(shotId)
        callback.invoke()
    }

    override fun onTrack(trackId: String) {
        life.shotController.playTrack(trackId)
    }

    override fun onLandscapeChanged(delta: LandscapeInfoDelta) {
        // A landscape change refreshes the routes and rereads the actor trace flag.
        life.refreshRoutes()
        loadTraceFlag()
    }

    internal val showActorTrace: Boolean
        get() = this.traceFlag

    override fun getActorList(): List<*> = seasonActions.actions

    /**
     * Property initializers run at construction, so seasonActions and climateWatcher exist before
     * doInit or doDispose use them.
     */
    private val seasonActions = SeasonActions(this)

    val climateWatcher = ClimateWatcher(this)

    companion object {
        // This is the base depth. FRONT_PSEUDO_Z is 739, one unit in front of it.
        val BASE_Z: Float = 740f

        // Drawn just in front of BASE_Z (grandma serving the milk bowl at the door).
        val FRONT_PSEUDO_Z: Float = BASE_Z - 1f

        val HOUSE_Z: Float = 1220f

        // This works out to 1218, and HOUSE_YARD_Z below works out to 1090.
        val HOUSE_EDGE_Z: Float = HOUSE_Z - 2f

        val HOUSE_YARD_Z: Float = HOUSE_Z - 130f

        val FENCE_Z: Float = 1700f

        private val POND_BOTTOM_Z: Float = HOUSE_Z - 260f

        private val POND_TOP_Z: Float = POND_BOTTOM_Z + 180f

        private val TREE_X: Float = 580f

        // A UI texture atlas task for dirPath/ui is added only when the load succeeded. On
        // failure, no UI atlas task is set.
        private fun createLoadingTask(result: LoadResult, landscape: VillageLandscape, parent: CompositeTask, it: TaskEvent) {
            if (result.isSuccess) {
                val ui = TextureAtlasTask(landscape.getRenderer(), landscape.dirPath + "/ui", 2)
                parent.add(ui)
                landscape.setUiAtlasTask(ui)
            }
        }
    }
}
