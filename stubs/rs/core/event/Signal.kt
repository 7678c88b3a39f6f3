// Stand-in for the host's signals (rs.core.event): listeners called in the order added.
package rs.core.event

/** A signal whose listeners take the dispatched value. */
open class EventSignal<T> {
    private val listeners = ArrayList<Any>()

    fun add(l: (T) -> Unit) { listeners.add(l) }

    fun add(l: EventListener<in T>) { listeners.add(l) }

    fun remove(l: Any) { listeners.remove(l) }

    fun removeAll() = listeners.clear()

    @Suppress("UNCHECKED_CAST")
    fun dispatch(value: T) {
        for (l in listeners.toList()) {
            if (l is EventListener<*>) (l as EventListener<T>).onEvent(value) else (l as (T) -> Unit)(value)
        }
    }
}

/** The untyped signal that the project declares itself. */
class Signal : EventSignal<Any?>() {
    fun dispatch() = dispatch(null)

    /** [l] runs on the next dispatch only. */
    fun listenOnce(l: () -> Unit) {
        lateinit var once: (Any?) -> Unit
        once = {
            remove(once)
            l()
        }
        add(once)
    }
}

/** A dispatcher of events to its listeners. */
class EventDispatcher : EventSignal<Event>()
