package bikes

import math.randomFloat
import people.Man
import people.ManBehavior
import people.ManBody
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

class BikeBehavior(man: Man, private val bike: BikeController) : ManBehavior(man) {
    private lateinit var shatun: DisplayObject
    fun setTargetX(value: Float) {
        targetX = value
    }

    private var targetX: Float = Float.NaN

    private var timer: Float = -1f

    private var soundOn: Boolean = true

    private fun resetTimer() {
        if (soundOn) {
            // Both branches draw a delay of 2000 to 8000 ms.
            timer = randomFloat(2f, 8f) * 1000
        } else {
            timer = randomFloat(2f, 8f) * 1000
        }
    }

    private fun updateSound() {
        // Sound plays only while the behavior is running and in an "on" phase.
        actor.getSound().setPlaying(isRunning() && soundOn)
    }

    override fun onStart() {
        // A cancelled behavior skips the handover, so control is not released twice.
        if (isCancelled) return

        man.setControlled(false)

        man.exited()
    }

    override fun onStop(flag: Boolean) {
        if (actor.isDisposed()) return
        updateSound()
    }

    override fun onActivate() {
        man.setControlled(true)
        // Looked up on activation, so onUpdate must not run before onActivate.
        shatun = bike.mc.getChildByName("shatun")
        (man.getBody() as ManBody).startRide()

        updateSound()

        // About 80% of rides start the timer; the rest keep timer at -1 and never toggle the
        // sound.
        if (Random.nextDouble() < .8) {
            if (man.getSpeed() > 0f * man.scaleFactor * man.scale) {
                resetTimer()
            }
        }
    }

    override fun onUpdate(timeDelta: Long) {
        val dt = timeDelta.toFloat()
        actor.worldX = actor.worldX + actor.vx * dt

        if (soundOn) {
            // The crank turns only during "on" phases, so it stops with the sound.
            shatun.rotation = shatun.rotation + bike.wheelRotation * dt
        }
        // -1 means no timer is running.
        if (timer != -1f) {
            timer -= dt
            if (timer < 0f) {
                soundOn = !soundOn
                updateSound()
                resetTimer()
            }
        }

        // NaN means no target, so the ride goes on with no end.
        if (targetX.isNaN()) return

        if (actor.direction == 1) {
            // A direction of 1 moves toward smaller worldX; once past the target, the position is
            // clamped to it and the behavior ends.
            if (actor.worldX < targetX) {
                actor.worldX = targetX
                finish()
            }
        }
        else {
            if (actor.worldX > targetX) {
                actor.worldX = targetX
                finish()
            }
        }
    }
}
