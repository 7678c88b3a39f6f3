// Stand-in for the host's tasks (rs.core.task): start, finish with success or failure, call back.
package rs.core.task

import rs.core.event.EventListener
import rs.core.event.EventSignal

class TaskEvent(val task: Task)

open class Task {
    var isStarted = false
        private set
    var isFinished = false
        private set
    var isSuccess = false
        private set
    var isCancelled = false
        private set
    var error: String? = null
    val onFinishSignal = EventSignal<TaskEvent>()
    private var onFinishCallback: ((TaskEvent) -> Unit)? = null

    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) {
        onFinishCallback = callback
    }

    fun start() {
        if (isStarted) return
        isStarted = true
        doStart()
    }

    /** Work of the task; a task that has nothing to wait for finishes here. */
    protected open fun doStart() {
        done()
    }

    fun done(success: Boolean = true) {
        if (isFinished) return
        isFinished = true
        isSuccess = success && !isCancelled
        val e = TaskEvent(this)
        onFinishCallback?.invoke(e)
        onFinishSignal.dispatch(e)
    }

    open fun cancel() {
        if (isFinished) return
        isCancelled = true
        done(false)
    }
}

/** Finishes when all its children have finished; succeeds when they all succeed. */
open class CompositeTask : Task() {
    private val children = ArrayList<Task>()

    open fun add(task: Task) {
        children.add(task)
        task.onFinishSignal.add { check() }
        if (isStarted) task.start()
    }

    override fun doStart() {
        for (t in children.toList()) t.start()
        check()
    }

    private fun check() {
        if (isStarted && children.all { it.isFinished }) done(children.all { it.isSuccess })
    }
}

/** Wraps another task and finishes with it. */
class WrapperTask(private val target: Task) : Task() {
    override fun doStart() {
        target.onFinishSignal.add { done(target.isSuccess) }
        target.start()
        if (target.isFinished) done(target.isSuccess)
    }
}
