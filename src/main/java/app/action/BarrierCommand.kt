package app.action

class BarrierCommand : ActorCommand() {
    override fun describe() = "Barrier"
    override fun start() {}

    override fun update(dt: Float) {
        // Returns at the first listener that is not sitting on a BarrierCommand, so it waits until
        // every listener has reached one. A barrier already released stays current until the
        // listener's next update; it does not count, so a second barrier waits for the next one.
        for (listener in owner.listeners) {
            if (listener.commandQueue.currentType == BarrierCommand::class && !listener.commandQueue.currentCommand.isDone()) continue
            return
        }
        for (listener in owner.listeners) {
            // The owner is skipped because its own queue is the one running this barrier.
            if (listener != owner) listener.commandQueue.ensureStarted()
        }
        complete()
    }
}
