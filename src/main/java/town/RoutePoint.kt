package town

/** A point of a walk: a coordinate left NaN stays as the walker has it. [street]: the street it lies on, if any. */
open class RoutePoint {
    /**
     * NaN by default, so a fresh point moves the walker nowhere.
     */
    var x = Float.NaN
    var z = Float.NaN
    var street: Street? = null
}
