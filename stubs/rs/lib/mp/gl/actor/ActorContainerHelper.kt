// Stand-in for the host's actor container setup (depth sorting of the actors in a container).
package rs.lib.mp.gl.actor

object ActorContainerHelper {
    fun prepare(container: Any?) {}
}
