// Stand-in for the host app's global flags.
package config

object Globals {
    /** Set while the New Year screenshot is being prepared. */
    var newYearShot = false
}
