package hashing

object Hashing {
    /** The hash of a display object's name, as compared with its nameHash. */
    fun hash(name: String): Int = name.hashCode()

    /** Animation names [prefix] + n for n from [start], [count] of them. */
    fun numberedNames(prefix: String, count: Int, start: Int): Array<String> =
        Array(count) { prefix + (start + it) }

    /** [i] in two digits, as numbered art is named ("moon_phase_07"). */
    fun formatIndex(i: Int): String = "%02d".format(i)

    /** The animation name for the other side: "left" and "right" swapped. */
    fun mirror(animName: String): String =
        animName.split("left").joinToString("right") { it.replace("right", "left") }
}
