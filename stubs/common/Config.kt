package common

/**
 * Stand-in for the host app's settings (debug and test switches).
 */
object Config
