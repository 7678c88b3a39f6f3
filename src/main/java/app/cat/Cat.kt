/*
 * A town cat whose constructor names it from the shared Creature counter and attaches a CatBody
 * built from the "cat" skeleton data. Each tick advances the body only while it is active, before
 * the base tick. Taps clear all tracks and go to the running BrowseScript.
 */
package app.cat

import app.creature.Creature
import app.device.MpMath
import app.math.XRange
import app.town.CatBase
import app.town.TownContext
import rs.core.severe
import rs.lib.mp.pixi.RsMotionEvent

class Cat(context: TownContext) : CatBase(context) {

    val catBody get() = body as CatBody

    companion object {
        @JvmField
        val speedRange = XRange(0.02f, 0.12f)
    }

    init {
        setName("cat-" + Creature.counter)
        Creature.counter++
        val data = context.assets().skeletonData("cat")
        setBody(CatBody(this, data))
        names = arrayOf("cat-01")
    }

    fun updateBody() {
        catBody.refresh()
    }

    override fun doAdded() {
        super.doAdded()
        setSize(MpMath.densityScale() * 10, MpMath.densityScale() * 10)
    }

    override fun doTap(e: RsMotionEvent) {
        clearAllTracks()
        var script = getScript()
        if (script is BrowseScript) {
            script.onTap()
        } else {
            severe("Cat.onMouseDown() Not a browse script")
        }
    }

    override fun tick(deltaMs: Long) {
        if (isDisposed) return
        val body = body
        if (body.isActive()) {
            body.tick(deltaMs)
        }
        super.tick(deltaMs)
    }
}
