package app.math

/** A float range from [min] to [max]. */
class XRange(val min: Float, val max: Float)
