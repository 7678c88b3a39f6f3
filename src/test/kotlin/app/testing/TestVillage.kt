package app.testing

import app.character.VillageLandscape
import app.character.VillageLifePart
import common.Config
import common.Threads
import parts.HorsePartBase
import parts.LandscapeGroup
import rs.core.task.CompositeTask
import rs.core.task.DelayTask
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.thread.ThreadController
import yo.lib.mp.gl.landscape.context.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeInfos

/**
 * The village as the host runs it (host.Main): its context, init, load and attached parts, then
 * frames of simulated time. The village's own actors stay idle, so a test runs its own script on
 * one of them.
 */
class TestVillage {
    private val threads = ThreadController()
    private val context = LandscapeContext(threads)
    val landscape = VillageLandscape()
    private val parts = ArrayList<HorsePartBase>()

    init {
        Config.ignoreActors().value = true
        NativeLandscapeInfos.load()
        landscape.setup(context, LandscapeInfoCollection.infos.values.first { it.name == "Village" })
        landscape.init()
        val load = CompositeTask()
        landscape.loadTasks(load)
        load.start()
        collect(landscape.view.rootGroup)
        for (p in parts) p.attach(landscape)
        landscape.setPlay(true)
    }

    val life: VillageLifePart
        get() = parts.filterIsInstance<VillageLifePart>().single()

    /** One frame of [dt] milliseconds, in the host's order. */
    fun frame(dt: Long = 16) {
        landscape.ticker.advance(dt)
        threads.runPosted()
        Threads.getMainThread()?.runDue()
        DelayTask.runDue()
        SpineObject.updateAll(dt / 1000f)
        for (a in actors()) a.tick(dt)
    }

    /** Runs frames until [done] holds, at most [seconds] of simulated time; true when it held. */
    fun runUntil(seconds: Int, done: () -> Boolean): Boolean {
        repeat(seconds * 60) {
            if (done()) return true
            frame()
        }
        return done()
    }

    private fun collect(group: LandscapeGroup) {
        for (p in group.parts) {
            if (p is HorsePartBase) parts.add(p)
            if (p is LandscapeGroup) collect(p)
        }
    }

    private fun actors(): List<Actor> {
        val out = LinkedHashSet<Actor>()
        fun walk(d: DisplayObject) {
            if (d is Actor) out.add(d)
            if (d is DisplayObjectContainer) for (c in d.children.toList()) walk(c)
        }
        walk(landscape.stage)
        out.addAll(landscape.ticker.actors.filterIsInstance<Actor>().filter { !it.isDisposed })
        return out.toList()
    }
}
