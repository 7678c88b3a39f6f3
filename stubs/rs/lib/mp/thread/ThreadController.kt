// Stand-in for the host's thread controller: posted work runs on the next frame.
package rs.lib.mp.thread

class ThreadController {
    private val queue = ArrayList<() -> Unit>()

    fun post(work: () -> Unit) {
        queue.add(work)
    }

    fun checkThread() {}

    /** Runs the work posted before this frame (the host's frame loop calls it). */
    fun runPosted() {
        val work = queue.toList()
        queue.clear()
        for (w in work) w()
    }
}
