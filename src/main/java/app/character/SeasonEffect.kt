/*
 * Shows the part's container only while the landscape model's season id matches the chosen season,
 * checked on attach and again on each context change.
 */
package app.character

import parts.HorsePartBase
import rs.core.event.DeltaEvent
import season.Season

/**
 * A scenery layer shown only in its season (the winter snow cover).
 */
class SeasonEffect : HorsePartBase() {
    private var season = Season.Kind.WINTER

    /**
     * Visibility is not updated here; a new season shows only after the next attach or context
     * change.
     */
    fun setSeason(kind: Season.Kind) {
        season = kind
    }

    override fun doAttach() {
        context.onChange.add(::onContextChange)
        update()
    }

    override fun doDetach() {
        context.onChange.remove(::onContextChange)
    }

    private fun onContextChange(e: DeltaEvent) = update()

    private fun update() {
        container.isVisible = context.getModel().getSeason().getId() == season.id()
    }
}
