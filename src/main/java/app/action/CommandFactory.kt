/*
 * Maps a class key to creator functions kept in registration order. create tries each one with the
 * given arguments, and the first that neither throws nor fails the cast wins and has its type set
 * to the key.
 */
package app.action

import kotlin.reflect.KClass

/**
 * Commands factory
 *
 */
class CommandFactory {
    private val creators = LinkedHashMap<KClass<*>, MutableList<(Array<out Any>) -> Any>>()

    fun register(id: KClass<*>, creatorFunc: (Array<out Any>) -> Any) {
        creators.getOrPut(id, { mutableListOf() }).add(creatorFunc)
    }

    fun create(id: KClass<*>, vararg args: Any): ActorCommand = creators[id]?.let {
        for (creatorFunc in it) {
            try {
                val cmd = creatorFunc(args) as ActorCommand
                cmd.type = id
                return cmd
            } catch (ignore: Throwable) {
            }
        }
        // Reached when the key is known but every creator for it threw.
        throw NoSuchElementException("Unregistered constructor for $id")
    } ?: throw NoSuchElementException("Unregistered type: $id")
}
