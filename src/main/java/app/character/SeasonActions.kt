/*
 * Maintains actions, the landscape's action ids that fit the current season, and rebuilds it when
 * the landscape context reports a season change. init records the season id, subscribes, and
 * builds the list; every rebuild ends by dispatching onActionsChange. Each listed id is tied to an
 * activity in ActivityRegistry and kept only if that activity's seasons include currentSeasonId;
 * any other id is always kept.
 */
package app.character

import rs.core.event.DeltaEvent
import rs.core.event.Event
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class SeasonActions(private val landscape: VillageLandscape) {

    /**
     * Assigned in init before the listener is added; reading it earlier throws.
     */
    lateinit var currentSeasonId: String
    val actions: MutableList<String> = ArrayList()
    val seasonModel
        get() = landscape.context.model.season

    fun dispose() {
        val context = landscape.context
        context.onChange.remove(::onContextDelta)
    }

    private fun isSeasonAction(activityId: String): Boolean {
        // getValue throws if the registry has no entry for activityId.
        return ActivityRegistry.activities.getValue(activityId).seasons.contains(currentSeasonId)
    }

    private fun onContextDelta(e: Event) {
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        if (!(delta.all || delta.season)) return
        val newSeasonId = seasonModel.id
        // A season delta that leaves the id unchanged causes no rebuild and no dispatch.
        if (currentSeasonId == newSeasonId) return
        currentSeasonId = newSeasonId

        rebuildActions()
    }

    private fun rebuildActions() {
        actions.clear()

        // A manifest without actions stops here with an IllegalStateException.
        val landscapeActions = landscape.getLandscapeInfo().manifest.actions ?: error("Required value was null.")
        for (a in landscapeActions.ids) {
            // filter actions available in the current season
            when (a) {
                "sleigh" -> if (isSeasonAction("grandpa_pig_sledding")) actions.add(a)
                "sunbathe" -> if (isSeasonAction("grandpa_sunbathe")) actions.add(a)
                "swim" -> if (isSeasonAction("grandpa_swimming")) actions.add(a)
                "duck" -> if (isSeasonAction("grandpa_swimming")) actions.add(a)
                "snowman" -> if (isSeasonAction("grandpa_snowman")) actions.add(a)
                "artist" -> if (isSeasonAction("grandpa_artist")) actions.add(a)
                "mushroom" -> if (isSeasonAction("grandpa_mushrooms")) actions.add(a)
                "spade" -> if (isSeasonAction("grandpa_digging")) actions.add(a)
                "scythe" -> if (isSeasonAction("grandpa_mow")) actions.add(a)
                "skating" -> {
                    if (isSeasonAction("grandpa_ice_skating")) actions.add(a)
                }
                "ski" -> {
                    if (isSeasonAction("grandpa_ski")) actions.add(a)
                }
                "tamburin" -> {
                    if (isSeasonAction("grandpa_shaman")) actions.add(a)
                }
                else -> actions.add(a)
            }
        }

        // Dispatched even when the rebuilt list equals the old one.
        landscape.onActionsChange.dispatch(null)
    }

    fun init() {
        currentSeasonId = seasonModel.id

        val context = landscape.context
        context.onChange.add(::onContextDelta)

        rebuildActions()
    }
}
