package app.street.vehicle

import app.street.StreetLife
import app.wheeled.WheeledSymbol

/**
 * An object that comes along the street, built from the symbol [symbolName] and shown with one of
 * [sprites] (the symbol's own name where none are given); it goes while started.
 */
open class Car(streetLife: StreetLife, symbolName: String, vararg sprites: String) :
    WheeledSymbol(streetLife, symbolName, 0.35f) {
    init {
        setMaxSpeed(180f)
        if (sprites.isNotEmpty()) {
            // Without sprites the symbol keeps its own sprite name.
            spriteNames = arrayOf(*sprites)
        }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Only state 0 advances; in any other state tick does not move the object.
        if (state == 0) {
            advance(dt)
        }
    }
}
