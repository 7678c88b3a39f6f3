package events

import app.character.ActorScript
import timer.Ticker

/**
 * The script event queue of a landscape's life part: scripts post named events to it and
 * listeners subscribe by event name (or to every event).
 *
 * Events are delivered to listeners in the order they were posted. A post made while an event is
 * being delivered waits behind it, but is still delivered before the outermost post returns, so a
 * request and the responses its listeners post are all handled by the time dispatch returns.
 *
 * A sticky event stays queryable by its name until it is removed; an event started with a
 * duration stays queryable until that much simulated time (Ticker.now) has passed. A post with a
 * delay is held until the simulated time is due and is delivered at the next post or query made
 * on the queue after that.
 */
class EventQueue {
    open class Event(
        val name: String,
        val source: Any?,
        val value: Int = 0,
        /** Kept queryable by name until removed. */
        val isSticky: Boolean = false,
        /** An announcement to whoever listens; like any event that is not sticky, it is not kept. */
        val broadcast: Boolean = false,
    ) {
        /** Actor scripts pass their UInt flags as the event value. */
        constructor(name: String, source: Any?, flags: UInt, isSticky: Boolean = false) :
            this(name, source, flags.toInt(), isSticky)

        /** The posting script, when the source is one. */
        val script get() = source as? ActorScript
    }

    /**
     * A queue listener. Implementers override either the Event or the Any form of onEvent; the
     * queue calls the Event form, which passes the event on to the Any form.
     */
    interface EventListener {
        /**
         * Default forwarding: a listener that overrides neither form ignores every event.
         */
        fun onEvent(event: Event) = onEvent(event as Any)

        fun onEvent(event: Any) {}
    }

    /**
     * until is a Ticker.now time; sticky events use Long.MAX_VALUE.
     */
    private class Active(val event: Event, val until: Long)

    private val active = HashMap<String, Active>()
    private val delayed = ArrayList<Pair<Long, Event>>()
    private val queue = ArrayDeque<Event>()
    /**
     * Set while the delivery loop runs, so nested posts only enqueue and the outer loop delivers
     * them.
     */
    private var delivering = false

    /** Subscriptions in order; a null name listens to every event. */
    private val listeners = ArrayList<Pair<String?, EventListener>>()

    fun post(event: Event, delay: Int = 0) {
        // Due delayed events are queued before this one, so they are delivered first.
        deliverDue()
        if (delay > 0) {
            // The delay is in Ticker milliseconds; a delay of 0 or less posts at once.
            delayed.add(Pair(Ticker.now + delay, event))
            return
        }
        queue.addLast(event)
        deliverQueued()
    }

    /** Posts the event and keeps it active for durationMs of simulated time. */
    fun start(event: Event, durationMs: Int) {
        // Registered before posting, so listeners already find the event with getEvent(). A later
        // start under the same name replaces it.
        active[event.name] = Active(event, Ticker.now + durationMs)
        post(event)
    }

    private fun deliverDue() {
        val now = Ticker.now
        val due = delayed.filter { it.first <= now }
        if (due.isEmpty()) return
        delayed.removeAll(due)
        // sortedBy is stable, so events due at the same time keep their posting order.
        for (entry in due.sortedBy { it.first }) queue.addLast(entry.second)
        deliverQueued()
    }

    private fun deliverQueued() {
        if (delivering) return
        delivering = true
        try {
            while (queue.isNotEmpty()) {
                val event = queue.removeFirst()
                // A sticky event becomes queryable only when delivered, so a delayed sticky event
                // is absent until due. A sticky event also overrides any duration from start().
                if (event.isSticky) active[event.name] = Active(event, Long.MAX_VALUE)
                // Targets are fixed before any call, so subscriptions changed by a listener take
                // effect from the next event. distinct() delivers once to a listener subscribed
                // both by name and to all events.
                val targets = listeners.filter { it.first == null || it.first == event.name }.map { it.second }.distinct()
                for (listener in targets) listener.onEvent(event)
            }
        } finally {
            // Reset even when a listener throws. Events left in the queue wait for the next post
            // or due delivery.
            delivering = false
        }
    }

    /** The active event of that name: sticky, or started and not yet expired. */
    fun getEvent(name: String): Event? {
        deliverDue()
        val entry = active[name] ?: return null
        // Expiry is checked lazily on query and the entry dropped then; a duration of 0 never
        // reads as active.
        if (Ticker.now >= entry.until) {
            active.remove(name)
            return null
        }
        return entry.event
    }

    fun contains(name: String) = getEvent(name) != null

    fun subscribe(name: String, listener: EventListener) {
        listeners.add(Pair(name, listener))
    }

    /** Listens to every event. */
    fun subscribe(listener: EventListener) {
        listeners.add(Pair(null, listener))
    }

    fun unsubscribe(name: String, listener: EventListener) {
        // Matches the listener by identity, not equals().
        listeners.removeAll { it.first == name && it.second === listener }
    }

    /** Removes every subscription of the listener. */
    fun unsubscribe(listener: EventListener) {
        listeners.removeAll { it.second === listener }
    }

    /** Ends the active event of that name. */
    fun remove(name: String) {
        active.remove(name)
    }

    /** Drops every active, delayed and queued event. */
    fun cancelAll() {
        active.clear()
        delayed.clear()
        // Clearing the queue during delivery stops the rest of the current dispatch loop.
        queue.clear()
    }

    fun dispose() {
        cancelAll()
        listeners.clear()
    }
}
