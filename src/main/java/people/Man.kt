package people

import rs.lib.mp.gl.actor.Actor

/** A man of the street: an actor with a body. */
open class Man(body: ManBody = ManBody()) : Actor(body)
