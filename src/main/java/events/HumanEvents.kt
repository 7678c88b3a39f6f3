package events

import app.character.Character

/**
 * The sticky event each human's bench script keeps on the script queue while that human sits on
 * the bench.
 */
object HumanEvents {
    /**
     * The when has no else branch, so a new Character value must be mapped here before it
     * compiles.
     */
    fun eventOf(human: Character): String = when (human) {
        Character.GRANDPA -> "grandpa_bench"
        Character.GRANDMA -> "grandma_bench"
    }
}
