// Stand-in for the host app: starts one part of a landscape on its own (`part <name>`), doing the
// host's part and that of the landscape that would hold it: the context, the container that the
// part takes, the part on a stage, frames at 60 per second of simulated time, taps, dispose.
package host

import common.Config
import landscape.Landscape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Stage
import timer.Ticker
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/** The parts that `part <name>` starts. */
val PARTS: Map<String, Part> = mapOf(
    "BenchSitter" to BENCH_SITTER,
    "Bike" to BIKE,
    "CarFactory" to CAR_FACTORY,
    "Carriage" to CARRIAGE,
    "Cat" to CAT,
    "Galvivik" to GALVIVIK,
    "Harley" to HARLEY,
    "Moon" to MOON,
    "PelsaLix" to PELSA_LIX,
    "SinkingShip" to SINKING_SHIP,
    "Vespa" to VESPA,
    "WalkingTorteRen" to WALKING_TORTE_REN,
)

/**
 * A part the host can start on its own: the options it takes beside `run`'s, the catalogue name of
 * the landscape it belongs to (whose trial the host applies), and how it is built.
 */
class Part(val options: Set<String> = emptySet(), val landscape: String? = null, val build: (PartHost) -> Piece)

/** A built part as the host handles it: taps, frames, reports and dispose. */
open class Piece(val display: DisplayObject? = null) {
    /** A tap on the part's display object, as the host's input delivers it. */
    open fun tap() {
        display?.let { it.onTap.dispatch(RsMotionEvent(it.x, it.y)) }
    }

    open fun tick(dt: Long) {}

    open fun report() {}

    open fun dispose() {
        display?.dispose()
    }
}

class PartHost(val name: String, val part: Part, options: Options) : FrameLoop(options, Ticker()) {
    val context = LandscapeContext(threads)
    val stage = Stage()
    lateinit var piece: Piece

    /** The landscape that holds the part, for parts attached to one: the context, its catalogue entry, a view, the stage. */
    val landscape: Landscape by lazy {
        object : Landscape() {
            override fun getStage() = this@PartHost.stage
        }.apply {
            setup(this@PartHost.context, part.landscape?.let { name -> LandscapeInfoCollection.infos.values.first { it.name == name } })
            view = LandscapeView(this)
        }
    }

    fun start() {
        Config.isTesting = true
        options.applyTo(context)
        Trace.line("host: part $name: ${options.season}, ${options.weather}, ${options.temp} C, wind ${options.wind} m/s, ${options.hour}:00")
        piece = part.build(this)
    }

    override fun tick(dt: Long) {
        for (a in actorsOn(stage)) a.tick(dt)
        piece.tick(dt)
    }

    public override fun input(kind: String, value: String) {
        Trace.line("host: $kind $value".trimEnd())
        when (kind) {
            "tap" -> piece.tap()
            "weather-change" -> {
                setWeather(context, value)
                context.dispatchChange(LandscapeContextDelta().apply { weather = true })
            }
            else -> Trace.line("host: a part takes no $kind")
        }
    }

    override fun report() = piece.report()

    fun stop() {
        piece.dispose()
        Trace.line("host: disposed")
    }
}
