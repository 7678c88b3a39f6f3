/*
 * Carries an actor's new state, with the previous state as detail, under event type "state".
 */
package app.wheeled

import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.ActorEvent

class ActorStateEvent(actor: Actor, val state: Int, private val detail: Int) :
    ActorEvent("state", actor) {
}
