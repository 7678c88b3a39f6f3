package app.cat

import app.creature.CreatureBody
import app.town.TownContext
import app.util.MathUtil

/** The cat's spine body. */
class CatBody(private val cat: Cat, data: TownContext.SkeletonData) : CreatureBody(cat, data.path) {
    /** Puts on one of the cat's looks. */
    fun refresh() = animator.setSkin(MathUtil.randomItem(cat.names))
}
