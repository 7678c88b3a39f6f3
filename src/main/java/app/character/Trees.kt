package app.character

import parts.HorsePartBase

/**
 * The distant trees behind the village: scenery only.
 */
class Trees : HorsePartBase()
