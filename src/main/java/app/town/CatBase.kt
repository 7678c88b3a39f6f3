package app.town

import app.creature.Creature

/**
 * The town's cat as a creature: tappable; it walks at 0.04 px/ms until told otherwise, the speed
 * that its browsing steers around.
 */
open class CatBase(context: TownContext) : Creature(context) {
    /** The looks (skins) the cat's body can wear. */
    var names = emptyArray<String>()

    init {
        tapEnabled = true
        // The speed is fixed here from speedFactor at creation.
        walkSpeed = 0.04f * speedFactor
    }
}
