// Stand-in for the host's argument-less signal (rs.core.event).
package rs.core.event

class SimpleSignal {
    private val listeners = ArrayList<() -> Unit>()

    fun add(l: () -> Unit) { listeners.add(l) }

    fun remove(l: () -> Unit) { listeners.remove(l) }

    fun removeAll() = listeners.clear()

    fun dispatch() {
        for (l in listeners.toList()) l()
    }
}
