package app.carriage

import hashing.Hashing

/** The baby carriage's skins: the names of its sprites. */
object CarriageSkins {
    /**
     * The list is built once, when the object is first used, and then shared.
     */
    val all = Hashing.numberedNames("carriage-", 4, 1)
}
