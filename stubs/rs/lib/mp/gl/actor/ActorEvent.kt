// Stand-in for the host's actor events (rs.lib.mp.gl.actor): an event of the given type about an actor.
package rs.lib.mp.gl.actor

import rs.core.event.Event

open class ActorEvent(type: String, val actor: Actor) : Event(type)
