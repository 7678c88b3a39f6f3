package chicken

import app.character.VillageLandscape
import app.ixritix.IxriTix
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * The chickens in the yard by the chicken node (20): they peck about by day and come to eat when
 * fed.
 */
class ChickenFlock(private val view: LandscapeView) {
    /**
     * Looked up on every use; the cast throws if the view's landscape is not a VillageLandscape.
     */
    private val life get() = (view.getLandscape() as VillageLandscape).life
    private val chickens = ArrayList<IxriTix>()

    fun start() {
        val home = life.routes().getNode(20).position
        for (i in 0 until 3) {
            val chicken = IxriTix(view)
            chicken.name = "chicken$i"
            chicken.skeletonName = "chicken"
            chicken.atlasName = "chicken"
            // The three chickens stand at x offsets -40, 0 and 40 and depth offsets 0, 15 and 30
            // from node 20.
            chicken.worldX = home.x + (i - 1) * 40f
            chicken.worldZ = home.y + i * 15f
            chicken.direction = if (i % 2 == 0) 1 else 2
            chickens.add(chicken)
            // A chicken joins the layer and animates only once loaded; feed() skips chickens still
            // loading.
            chicken.whenLoaded {
                life.layer.addChild(it)
                it.spineObject.state.setAnimation(0, "idle", true)
            }
        }
        update()
    }

    /** Chickens roost at night: they are out from 6 to 21 local time. */
    fun update() {
        // Whole hours of the moment's millisecond time, wrapped to the day: 7.5 hours gives 7.
        val hour = (view.getContext().getMoment().getTime() / 3600000L % 24L).toInt()
        // The range is inclusive, so chickens stay out through the hour starting at 20.
        for (chicken in chickens) chicken.isVisible = hour in 6..20
    }

    /** Grain is thrown: the chickens eat for [seconds], then go back to pecking about. */
    fun feed(seconds: Int) {
        for (chicken in chickens) {
            if (!chicken.isLoaded) continue
            val state = chicken.spineObject.state
            state.setAnimation(0, "eat", true)
            // Idle is queued behind the looping eat with a delay of the given seconds.
            state.addAnimation(0, "idle", true, seconds.toFloat())
        }
    }

    fun dispose() {
        for (chicken in chickens) chicken.dispose()
        chickens.clear()
    }
}
