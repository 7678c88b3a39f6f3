// Stand-in for the host's event types (rs.core.event).
package rs.core.event

open class Event(val type: String? = null) {
    var payload: Any? = null
}

class DeltaEvent(type: String?, val delta: Any?) : Event(type) {
    init {
        payload = delta
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T)
}
