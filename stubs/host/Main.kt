// Stand-in for the host app: registers the built-in landscapes and runs one of them, doing the
// host's part: context, init, load, attach, frames at 60 per second of simulated time, inputs,
// and dispose at the end. It prints a trace of what happens.
package host

import common.Config
import common.Threads
import landscape.Landscape
import parts.HorsePartBase
import parts.LandscapeGroup
import rs.core.task.CompositeTask
import rs.core.task.DelayTask
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.thread.ThreadController
import time.Clock
import timer.Ticker
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.system.exitProcess

/** The landscapes this plug-in build can start, by catalogue name. */
private val PLUGINS = mapOf("Village" to "app.character.VillageLandscape")

private const val USAGE = """usage:
  list
  run <name> [--seconds N] [--season spring|summer|autumn|naked|winter] [--weather clear|rain|thunder|snow]
             [--temp C] [--wind M/S] [--hour H] [--region west|cis|russia] [--every S]
             [--debug] [--still] [--demo]   (the app's debug, still-picture and demo modes)
             [--action T:NAME] [--key T:CODE] [--tap T:ACTOR] [--shot T:ID] [--track T:ID]
             [--weather-change T:clear|rain|thunder|snow] ...
  part <name> [the same options] [--tap T] ... [the part's own options]   (a landscape's part on its own)
  inputs (action, key, tap, shot, track, weather-change) happen at simulated second T and may repeat"""

fun main(args: Array<String>) {
    NativeLandscapeInfos.load()
    val infos = LandscapeInfoCollection.infos.values
    when (args.firstOrNull()) {
        "list" -> for (info in infos) {
            val m = info.manifest
            println(buildString {
                append("${info.id}  ${info.name}  ${m.width}x${m.height}  horizon ${m.horizonLevel ?: "-"}")
                append("  actions ${m.actions?.ids?.size ?: 0}")
                if (info.trialDaysCounter > 0) append("  trial ${info.trialDaysCounter} days")
            })
        }
        "run" -> {
            val name = args.getOrNull(1)
            val info = infos.firstOrNull { it.name == name }
            if (info == null) {
                System.err.println("unknown landscape: $name (list shows the names)")
                exitProcess(2)
            }
            val className = PLUGINS[info.name]
            val landscapeClass = className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (landscapeClass == null) {
                System.err.println("cannot start ${info.name}: its plug-in is not in this build")
                exitProcess(3)
            }
            val options = Options(args.drop(2))
            admit(info)
            Host(landscapeClass.getDeclaredConstructor().newInstance() as Landscape, info, options).run {
                start()
                advance(options.seconds)
                stop()
            }
        }
        "part" -> {
            val name = args.getOrNull(1)
            val part = PARTS[name]
            if (part == null) {
                System.err.println("unknown part: $name (one of ${PARTS.keys.joinToString()})")
                exitProcess(2)
            }
            val options = Options(args.drop(2), part.options)
            part.landscape?.let { name -> admit(infos.first { it.name == name }) }
            PartHost(name!!, part, options).run {
                start()
                advance(options.seconds)
                stop()
            }
        }
        else -> {
            System.err.println(USAGE)
            exitProcess(1)
        }
    }
}

/** The host starts a landscape, or one of its parts, only within the landscape's trial, if it has one. */
fun admit(info: yo.lib.mp.model.landscape.LandscapeInfo) {
    val refusal = Trials().refusal(info) ?: return
    System.err.println(refusal)
    exitProcess(4)
}

class Options(args: List<String>, partOptions: Set<String> = emptySet()) {
    var seconds = 60.0
    var season = "summer"
    var weather = "clear"
    var temp = 20f
    var wind = 2f
    var hour = 12
    var region = "west"
    var every = 10.0
    val inputs = ArrayList<Pair<Double, Pair<String, String>>>()

    /** The part's own options (`part`), by name without the dashes. */
    val extra = HashMap<String, String>()

    init {
        Config.isDebug = false
        Config.isStillMode = false
        Config.isDemoMode = false
        var i = 0
        while (i < args.size) {
            val key = args[i]
            val value = args.getOrNull(i + 1)
            fun v() = value ?: fail("$key needs a value")
            fun number() = v().toDoubleOrNull() ?: fail("$key wants a number")
            fun oneOf(vararg names: String) = v().takeIf { it in names } ?: fail("$key wants one of ${names.joinToString()}")
            when (key) {
                "--seconds" -> seconds = number()
                "--season" -> season = oneOf("spring", "summer", "autumn", "naked", "winter")
                "--weather" -> weather = oneOf(*WEATHERS)
                "--temp" -> temp = number().toFloat()
                "--wind" -> wind = number().toFloat()
                "--hour" -> hour = v().toIntOrNull()?.takeIf { it in 0..23 } ?: fail("$key wants an hour from 0 to 23")
                "--region" -> region = oneOf("west", "cis", "russia")
                "--every" -> every = number()
                "--debug" -> { Config.isDebug = true; i--; }
                "--still" -> { Config.isStillMode = true; i--; }
                "--demo" -> { Config.isDemoMode = true; i--; }
                "--action", "--key", "--tap", "--shot", "--track", "--weather-change" -> {
                    val t = v().substringBefore(':').toDoubleOrNull() ?: fail("$key wants T:VALUE")
                    val input = v().substringAfter(':', "")
                    if (key == "--key" && input.toIntOrNull() == null) fail("$key wants T:CODE, a number")
                    if (key == "--weather-change" && input !in WEATHERS) fail("$key wants T:${WEATHERS.joinToString("|")}")
                    // The app takes its screenshots in still mode.
                    if (key == "--shot") Config.isStillMode = true
                    inputs.add(t to (key.removePrefix("--") to input))
                }
                in partOptions -> extra[key.removePrefix("--")] = v()
                else -> fail("unknown option $key")
            }
            i += 2
        }
        inputs.sortBy { it.first }
    }

    /** The part's own number option [name], or [default]. */
    fun number(name: String, default: Float): Float =
        extra[name]?.let { it.toFloatOrNull() ?: fail("--$name wants a number") } ?: default

    fun fail(message: String): Nothing {
        System.err.println(message)
        System.err.println(USAGE)
        exitProcess(1)
    }

    /** Sets [context] from the options: the season's date at the hour, weather, temperature, wind, region. */
    fun applyTo(context: LandscapeContext) {
        // The local date of the season, at the given hour; the simulated clock starts there.
        val month = mapOf("winter" to 1, "spring" to 4, "summer" to 7, "naked" to 11, "autumn" to 10)[season] ?: 7
        Clock.origin = LocalDate.of(2026, month, 15).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + hour * 3600000L
        context.setSeasonId(season)
        setWeather(context, weather)
        context.setTemperature(temp)
        context.setWindSpeed(wind)
        context.setRegion(region)
    }
}

private val WEATHERS = arrayOf("clear", "rain", "thunder", "snow")

/** Thunder is rain with thunder. */
fun setWeather(context: LandscapeContext, weather: String) {
    context.setPrecipitation(if (weather == "thunder") "rain" else weather)
    context.setThunder(weather == "thunder")
}

/**
 * The host's frame loop: frames at 60 per second of simulated time; each frame advances [ticker],
 * runs posted and due work, the inputs that have come due, spine time and [tick], and reports
 * every `--every` seconds.
 */
abstract class FrameLoop(val options: Options, val ticker: Ticker) {
    val threads = ThreadController()
    private var frame = 0L
    private var nextInput = 0
    private var nextReport = 0.0

    /** Runs frames at 60 per second of simulated time for [seconds]. */
    fun advance(seconds: Double) {
        val end = frame + (seconds * 60).toLong()
        while (frame < end) {
            frame++
            val now = frame * 1000L / 60
            val dt = now - (frame - 1) * 1000L / 60
            ticker.advance(dt)
            threads.runPosted()
            Threads.getMainThread()?.runDue()
            DelayTask.runDue()
            while (nextInput < options.inputs.size && options.inputs[nextInput].first * 1000 <= now) {
                input(options.inputs[nextInput].second.first, options.inputs[nextInput].second.second)
                nextInput++
            }
            SpineObject.updateAll(dt / 1000f)
            tick(dt)
            if (now / 1000.0 >= nextReport) {
                report()
                nextReport += options.every
            }
        }
    }

    /** The actors on [stage] and those handed [ticker]. */
    fun actorsOn(stage: DisplayObject): List<Actor> {
        val out = LinkedHashSet<Actor>()
        fun walk(d: DisplayObject) {
            if (d is Actor) out.add(d)
            if (d is DisplayObjectContainer) for (c in d.children.toList()) walk(c)
        }
        walk(stage)
        out.addAll(ticker.actors.filterIsInstance<Actor>().filter { !it.isDisposed })
        return out.toList()
    }

    protected abstract fun tick(dt: Long)

    protected abstract fun input(kind: String, value: String)

    protected abstract fun report()
}

/** The host's part in running a landscape: context, init, load, attach, frames, inputs, dispose. */
class Host(val landscape: Landscape, val info: yo.lib.mp.model.landscape.LandscapeInfo, options: Options) :
    FrameLoop(options, landscape.ticker) {
    val context = LandscapeContext(threads)
    private val parts = ArrayList<HorsePartBase>()

    fun start() {
        Config.isTesting = true
        options.applyTo(context)
        Trace.line("host: run ${info.name}: ${options.season}, ${options.weather}, ${options.temp} C, wind ${options.wind} m/s, ${options.hour}:00, ${options.region}")

        landscape.setup(context, info)
        landscape.init()
        val load = CompositeTask()
        landscape.loadTasks(load)
        load.start()
        collect(landscape.view.rootGroup, parts)
        for (p in parts) p.attach(landscape)
        // Once the landscape is up, the host reports its whole context to it.
        context.dispatchChange(LandscapeContextDelta().apply { all = true })
        landscape.setPlay(true)
        Trace.line("host: playing; actions offered: ${landscape.getActorList()}")
    }

    override fun tick(dt: Long) {
        for (a in actors()) a.tick(dt)
    }

    fun stop() {
        landscape.setPlay(false)
        for (p in parts) p.detach()
        for (p in parts) p.dispose()
        landscape.dispose()
        Trace.line("host: disposed")
    }

    private fun collect(group: LandscapeGroup, into: MutableList<HorsePartBase>) {
        for (p in group.parts) {
            if (p is HorsePartBase) into.add(p)
            if (p is LandscapeGroup) collect(p, into)
        }
    }

    /** The actors on the stage and those handed the landscape's ticker. */
    fun actors(): List<Actor> = actorsOn(landscape.stage)

    /** An input: kind is action, key, tap, shot, track or weather-change. */
    public override fun input(kind: String, value: String) {
        Trace.line("host: $kind $value")
        val lifeParts = parts.filterIsInstance<landscapecore.TorteRenBase>()
        when (kind) {
            "action" -> {
                val name = value.trimStart('#', '@')
                // The app's menu lists what the landscape offers at that moment.
                if (landscape.getActorList().none { it.toString().trimStart('#', '@') == name }) Trace.line("host: action \"$name\" is not offered")
                else if (lifeParts.none { it.runCommand(name) }) Trace.line("host: action \"$name\" was not handled")
            }
            "key" -> lifeParts.forEach { it.handleEvent(KeyEvent(0, value.toInt())) }
            "tap" -> {
                val actor = actors().firstOrNull { it.name == value }
                if (actor == null) Trace.line("host: no actor \"$value\" to tap")
                else actor.onTap.dispatch(RsMotionEvent(actor.worldX, actor.worldY))
            }
            "shot" -> landscape.onScreenshot(value) { Trace.line("host: screenshot $value taken") }
            "track" -> landscape.onTrack(value)
            "weather-change" -> {
                setWeather(context, value)
                context.dispatchChange(LandscapeContextDelta().apply { weather = true })
            }
        }
    }

    override fun report() {
        for (a in actors()) {
            val name = a.name ?: continue
            if (a.content !is SpineObject) continue
            val anim = (a.content as SpineObject).state.getCurrent(0)?.animationName ?: "-"
            val shown = if (!a.isOnStage) "off stage" else if (a.isVisible) "shown" else "hidden"
            Trace.line("pos: $name x=%.0f z=%.0f %s %s".format(a.worldX, a.worldZ, shown, anim))
        }
    }
}
