/*
 * Drives a Man riding a bike: each update moves him by vx times the frame time, turns the bike's
 * crank while sound is on, and flips the sound on a random timer. onActivate takes control of the
 * man, finds the crank and starts the ride. Once he passes targetX in his direction of travel, he
 * is clamped to it and finish is called.
 */
package bikes

import math.randomFloat
import people.Man
import people.ManBehavior
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

class BikeBehavior(man: Man, private val bike: BikeController) : ManBehavior(man) {
    private lateinit var crank: DisplayObject

    var targetX: Float = Float.NaN

    /**
     * -1 means no timer; onActivate starts one with an 80% chance when speed is positive.
     */
    private var timer: Float = -1f

    private var soundOn: Boolean = true

    private fun resetTimer() {
        if (soundOn) {
            timer = randomFloat(2f, 8f) * 1000
        } else {
            timer = randomFloat(2f, 8f) * 1000
        }
    }

    private fun updateSound() {
        man.sound.setPlaying(isRunning && soundOn)
    }

    override fun onStart() {
        if (isCancelled) return

        man.isControlled = false

        man.exited()
    }

    override fun onStop(flag: Boolean) {
        if (man.isDisposed()) return
        updateSound()
    }

    override fun onActivate() {
        man.isControlled = true
        crank = bike.mc.getChildByName("shatun")
        man.getBody().startRide()

        updateSound()

        if (Random.nextDouble() < .8) {
            if (man.speed > 0f * man.scaleFactor * man.scale) {
                resetTimer()
            }
        }
    }

    override fun onUpdate(timeDelta: Long) {
        val dt = timeDelta.toFloat()
        man.worldX = man.worldX + man.vx * dt

        if (soundOn) {
            crank.rotation = crank.rotation + bike.wheelRotation * dt
        }
        if (timer != -1f) {
            timer -= dt
            if (timer < 0f) {
                soundOn = !soundOn
                updateSound()
                resetTimer()
            }
        }

        if (targetX.isNaN()) return

        // With direction 1 the man travels toward smaller x, so overshooting means dropping below
        // targetX.
        if (man.direction == 1) {
            if (man.worldX < targetX) {
                man.worldX = targetX
                finish()
            }
        }
        else {
            if (man.worldX > targetX) {
                man.worldX = targetX
                finish()
            }
        }
    }
}
