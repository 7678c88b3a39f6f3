/*
 * Waits durationMs milliseconds: each update adds dt seconds, scaled to milliseconds, and the
 * command completes once the total reaches durationMs.
 */
package app.action

class DelayCommand(private val durationMs: Int) : ActorCommand() {
    private var elapsedMs = 0f

    override fun describe() = "delay($durationMs ms)"

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= durationMs) complete()
    }
}
