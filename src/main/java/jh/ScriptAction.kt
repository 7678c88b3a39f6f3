package jh

import scripting.Script

/**
 * Plays the prop actor's animation in a loop for as long as the script runs.
 */
class ScriptAction(private val actor: ScriptActor) : Script() {
    override fun doStart() {
        // Without an override, the skeleton's "animation" is looped.
        actor.spineObject.state.setAnimation(0, actor.animationOverride ?: "animation", true)
    }
}
