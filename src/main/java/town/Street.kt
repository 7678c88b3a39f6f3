package town

/** A street of the town, at depth [z]. */
class Street(val z: Int)
