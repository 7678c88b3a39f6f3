package app.torteren

/**
 * The stretch a walking horse keeps to, from [leftX] to [rightX] in unscaled units: at an open
 * edge it may walk out, at a closed one it turns.
 */
class HorseArea(val leftX: Float, val rightX: Float, val leftOpen: Boolean, val rightOpen: Boolean)
