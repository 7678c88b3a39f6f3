package app.action

open class AnimationFrameCommand(private val animName: String) : ActorCommand() {
    private var frame = 0

    override fun describe(): String =
        "setAnimationFrame($animName)"

    override fun start() {
        val trackEntry = owner.actor.spineObject.setAnimation(0, animName, false)
        trackEntry.stop()
        // Frame is always 0 here, so the pose is held at the first frame at 30 frames per second.
        trackEntry.trackTime = frame / 30f
    }

    override fun update(dt: Float) {
        // Completion is posted to the view's thread instead of running inline in update.
        owner.landscapeView.threadController.post { complete() }
    }
}
