/*
 * A base behavior whose state is set at construction to the given spot level.
 */
package poses

import app.character.ActorBehavior
import spots.PoseType

abstract class AnimalAtLevel(level: PoseType.SpotType) : ActorBehavior() {
    init {
        state = level
    }

}
