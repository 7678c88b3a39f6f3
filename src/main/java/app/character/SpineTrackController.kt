/*
 * Plays and stops Spine animations per track while keeping the actor model's trackNames and
 * trackEntries in step with the animation state. playOnTrack either keeps the running entry when
 * the same animation is asked for again or starts or queues a new one, sets its mix and time
 * scale, then records it and calls model.onAnimationEvent with the previous entry. play and queue
 * wrap it; stop sets an empty animation and clears the name, and an empty name marks a free track.
 */
package app.character

import app.ixritix.AnimParams
import app.ixritix.IxriTix
import common.Config
import rs.core.log
import rs.core.severe
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry

open class SpineTrackController(
    private val script: ActorScript,
) {
    private val spineObject: SpineObject get() = script.spineObject
    private val model: IxriTix get() = script.actor

    fun clearTracks() {
        model.clearAllTracks()
    }

    /**
     * A stopped track reads inactive, because stop clears the name while the entry stays.
     */
    fun isTrackActive(track: Int): Boolean {
        // A track is active when it has an entry and an animation name
        val entry = model.trackEntries[track]
        return entry != null && model.trackNames[track].isNotEmpty()
    }

    /**
     * Play an animation on specified track
     * Returns the track entry or null if failed
     */
    open fun playOnTrack(
        track: Int,
        data: AnimParams,
    ): SpineTrackEntry? {
        // Captured before anything changes, for the callback and the debug log.
        val oldTrackEntry = model.trackEntries[track]
        val oldTrackAnim = model.trackNames[track]

        // Check if we can reuse existing animation
        if (oldTrackEntry != null &&
            oldTrackEntry.isPlaying() &&
            !data.forceRestart &&
            data.name == oldTrackAnim &&
            !data.queue &&
            (!oldTrackEntry.isComplete() || data.loop)
        ) {
            // Reaching here keeps the running entry without restarting it: same name, still
            // playing, no restart or queue asked, and either unfinished or looping; looping is
            // switched on if requested.
            if (data.loop) {
                oldTrackEntry.setLoop(true)
            }

            model.onAnimationEvent(track, data, oldTrackEntry)
            return model.trackEntries[track]
        }

        // Start new animation
        var animation =
            if (track > 0 && model.trackNames[track] == "") {
                spineObject.getState().setEmptyAnimation(track, 0f)
                spineObject.getState().addAnimation(track, data.name, data.loop, data.delay)
            } else if (data.queue) {
                spineObject.getState().addAnimation(track, data.name, data.loop, data.delay)
            } else {
                // A positive delay also goes through an empty animation; otherwise setAnimation
                // replaces the track at once.
                if (data.delay > 1e-6f) {
                    spineObject.getState().setEmptyAnimation(track, 0f)
                    spineObject.getState().addAnimation(track, data.name, data.loop, data.delay)
                } else {
                    spineObject.getState().setAnimation(track, data.name, data.loop)
                }
            }

        // On a missing animation the track records are cleared and null is returned.
        if (animation.isNull()) {
            model.trackNames[track] = ""
            model.trackEntries[track] = null

            val message = "===${model.getName()}: No such animation \"${data.name}\" track:$track"
            severe(if (spineObject.getState().isNull()) "$message (state.isNull=true)" else message)
            return null
        }

        val mixDuration: Float
        // A NaN mixDuration falls back to getTransitionTime; trackNames still holds the previous
        // name here, so it is asked for old to new.
        if (data.mixDuration.isNaN()) {
            mixDuration = script.getTransitionTime(model.trackNames[track], data.name)
        } else {
            mixDuration = data.mixDuration
        }

        // Example: script speedScale 1.5 and data.speed 2 give time scale 3; a NaN or infinite
        // speed uses getSpeedFactor instead.
        var speedFactor = script.speedScale
        val speed = data.speed
        if (speed.isInfinite() || speed.isNaN()) {
            speedFactor *= script.getSpeedFactor(track, data.name)
        } else {
            speedFactor *= data.speed
        }

        animation.setMixDuration(mixDuration)
        animation.setTimeScale(speedFactor)
        if (data.reversed) {
            animation.setReverse(true)
            spineObject.update(0f)
        }
        spineObject.update(0f)

        if (Config.isDebug && (script.debugLogging || model.isDebug)) {
            val duration = animation.getTrackDuration()
            var text = "===  ${model.getName()}: tr$track: \"${oldTrackAnim}\" > \"${data.name}\" mix=$mixDuration loop=${data.loop} dur=$duration"
            if (speedFactor != 1f) text += " speed=$speedFactor"
            if (data.queue) text += " queue"
            if (data.reversed) text += " reverse"
            if (data.queue && data.delay > 1e-6f) text += " delay=${data.delay}"
            log(text)

            // Additional debugging for reuse condition
            if (data.name == model.trackNames[track]) {
                val currentEntry = model.trackEntries[track]
                log(
                    "===  ${model.getName()}: condition to reuse: ${!data.queue} && (${currentEntry != null && !currentEntry.isComplete()} || ${data.loop})",
                )
            }
        }

        // Written only after success, so a failed call leaves the cleared records from above.
        model.trackNames[track] = data.name
        model.trackEntries[track] = animation

        model.onAnimationEvent(track, data, oldTrackEntry)
        return animation
    }

    /**
     * Play an animation on specified track.
     */
    fun play(
        track: Int,
        name: String,
        loop: Boolean = true,
        queue: Boolean = false,
    ): SpineTrackEntry? = playOnTrack(track, AnimParams(name, loop, queue))

    /**
     * Stop animation on specified track
     */
    fun stop(
        track: Int,
        mix: Float = 0f,
    ) {
        // No-op on a free track; a NaN mix counts as 0, and trackEntries keeps its entry.
        if (model.trackNames[track] == "") return

        val mix = if (mix.isNaN()) 0f else mix
        spineObject.getState().setEmptyAnimation(track, mix)
        if (Config.isDebug && (script.debugLogging || model.isDebug)) {
            log("===  ${model.getName()}: tr$track: \"${model.trackNames[track]}\" > \"\" mix=$mix")
        }
        model.trackNames[track] = ""
    }

    /**
     * Same as play but queue defaults to true, so the animation is added after the current one.
     */
    fun queue(track: Int, name: String, loop: Boolean = true, queue: Boolean = true) = play(track, name, loop, queue)

}
