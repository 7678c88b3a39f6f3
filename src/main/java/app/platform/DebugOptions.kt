package app.platform

/**
 * Switches for debug traces, off in the build.
 */
object DebugOptions {
    /** Traces the items the humans attach to their hands. */
    const val TRACE_ITEM = false
}
