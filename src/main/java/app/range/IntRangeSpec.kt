package app.range

/** An Int range, both ends included. */
class IntRangeSpec(val min: Int, val max: Int)
