// Stand-in for the host's native spine runtime: hands out manager ids and checks them back in.
package spine

object SpineService {
    private val runtime = Runtime()

    fun runtime() = runtime

    class Runtime {
        private val managers = HashSet<Long>()
        private var next = 1L
        private val bridge = Bridge()

        fun bridge() = bridge

        /** True when [id] is a manager that was created and not destroyed yet. */
        fun checkConsistency(id: Long) = id in managers

        inner class Bridge {
            fun createSpineManager(name: String): Long = next++.also { managers.add(it) }

            fun destroySpineManager(id: Long) { managers.remove(id) }
        }
    }
}
