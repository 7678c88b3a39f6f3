package seats

import app.character.Character

/**
 * Where each human sits on the bench: the x offset from the bench node (34). The values are the
 * seats of controller.BenchController: grandpa left of the node, grandma right of it.
 */
enum class SeatHeights(val seats: Map<Character, Float>) {
    /**
     * Grandpa at -45 and grandma at 45 stand 90 apart, with the node between them.
     */
    DEFAULT(mapOf(Character.GRANDPA to -45f, Character.GRANDMA to 45f));
}
