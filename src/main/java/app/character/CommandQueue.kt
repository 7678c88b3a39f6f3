/*
 * Runs an actor's commands one at a time: commands is a FIFO list, currentCommand is the one
 * running, and update advances it each frame, taking the next command from the list through
 * processQueue when it finishes. When the list is empty, processQueue lets the script's ai or
 * onExit refill it; otherwise it installs an EmptyCommand, whose class in currentType marks the
 * idle state. Pending commands wait apart until flushPending merges them.
 */
package app.character

import app.action.ActorCommand
import kotlin.reflect.KClass

class CommandQueue(private val script: ActorScript) {

    var currentType: KClass<out ActorCommand> = EmptyCommand::class
        private set

    private val commands: MutableList<ActorCommand> = ArrayList()

    fun addCommand(cmd: ActorCommand): Boolean {
        return commands.add(element = cmd)
    }

    fun insertCommands(i: Int, commands: List<ActorCommand>): Boolean {
        return this.commands.addAll(i, commands)
    }

    fun addCommands(commands: List<ActorCommand>): Boolean {
        return this.commands.addAll(commands)
    }

    var currentCommand: ActorCommand = EmptyCommand(script)
        private set

    private val pendingCommands: MutableList<ActorCommand> = ArrayList()

    fun addPendingCommand(cmd: ActorCommand): Boolean {
        return pendingCommands.add(element = cmd)
    }

    fun flushPending(inQueue: Boolean = false) {
        // With inQueue false the pending commands go before everything already queued; with true
        // they are appended after it.
        commands.addAll(if (inQueue) commands.size else 0, pendingCommands)
        pendingCommands.clear()
    }

    fun ensureStarted() {
        if (!currentCommand.isDone()) {
            currentCommand.complete()
        }
    }

    fun isIdle(): Boolean = isEmpty() || currentType == EmptyCommand::class

    fun isEmpty(): Boolean = commands.isEmpty()

    fun lastCommandOfType(type: KClass<out ActorCommand>): ActorCommand? {
        // Only the leading run of matching commands counts: for [A, A, B, A] and type A this
        // returns the second A.
        return commands.takeWhile(type::isInstance).lastOrNull()
    }

    private fun processQueue(checkEmptyState: Boolean = true): Boolean {
        if (!currentCommand.isDone()) {
            // With checkEmptyState false, an unfinished real command keeps running and false is
            // returned; only an idle EmptyCommand is completed here.
            if (!checkEmptyState && currentType != EmptyCommand::class) return false
            // complete the current command
            currentCommand.complete()
        }

        do {
            if (commands.isEmpty()) {
                if (script.aiEnabled && script.ai != null) script.ai!!.invoke(script) else script.onExit()
                if (commands.isEmpty()) {
                    // Already idle, so no fresh EmptyCommand is started and onSetState is not
                    // called again.
                    if (currentType == EmptyCommand::class) return false

                    // set empty state
                    startCommand(cmd = EmptyCommand(script))
                    return false
                }
            }

            // The loop passes over commands that are already done right after start.
            startCommand(cmd = commands.removeFirst())
        } while (currentCommand.isDone())

        return true
    }

    fun removeCommands(predicate: (ActorCommand) -> Boolean = { true }): Boolean {
        return commands.removeAll(predicate)
    }

    fun clear() {
        commands.clear()
    }

    fun getCommands(): List<ActorCommand> = commands

    fun insertCommand(cmd: ActorCommand) = insertCommands(0, listOf(cmd))

    /** Interrupts the current command and marks it done, so the next update moves on. */
    fun cancelCurrent() {
        currentCommand.interrupt()
        currentCommand.complete()
    }

    /** Cancels the current command and drops the queued ones. */
    fun cancelAll() {
        commands.clear()
        cancelCurrent()
    }

    fun interruptAll() {
        commands.clear()
        currentCommand.interrupt()
    }

    /** Drops everything and returns to the empty state without starting anything. */
    fun reset() {
        commands.clear()
        pendingCommands.clear()
        currentCommand = EmptyCommand(script)
        currentType = EmptyCommand::class
    }

    fun startCommand(cmd: ActorCommand) {
        cmd.owner = script
        currentCommand = cmd
        // Commands whose state class is ActorCommand itself are tracked by their own class; isIdle
        // and processQueue compare against this value.
        currentType = if (cmd.getStateClass() == ActorCommand::class) cmd::class else cmd.getStateClass()
        script.onSetState(cmd = currentCommand)
        currentCommand.start()
    }

    fun update(dt: Float) {
        // A finished or idle command is replaced first; if nothing new starts, this frame updates
        // nothing.
        if (((currentCommand.isDone() || currentType == EmptyCommand::class)) && !processQueue()) return

        while (true) {
            currentCommand.update(dt)
            if (!currentCommand.isDone()) break

            // Several commands can run within one call, each given the same dt, as long as each
            // finishes at once.
            if (!processQueue()) break
        }
    }

    private inner class EmptyCommand(script: ActorScript) : ActorCommand() {
        private val label = "empty"

        init {
            owner = script
        }

        override fun describe(): String = label
    }
}
