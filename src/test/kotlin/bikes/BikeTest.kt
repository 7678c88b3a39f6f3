/*
 * Tests BikeController and BikeBehavior with one man, a sprite tree and a clip holding the lamp
 * and shatun sprites. bike(hour) sets Clock.origin from the hour, then builds and mounts a
 * controller on a fresh street view. The tests check the skin, the lamp moving onto the man, the
 * lights at night and by day, how taps change the speed, and a ride that reaches its target from
 * either direction and then releases the man.
 */
package bikes

import host.Trace
import host.streetLife
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import people.Man
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.thread.ThreadController
import time.Clock
import timer.Ticker
import yo.lib.mp.gl.landscape.context.LandscapeContext

class BikeTest {
    /**
     * These fields are rebuilt for each test by JUnit's default per-test instance.
     */
    private val sprites = SpriteTree()
    private val man = Man()
    private val clip = Container().also {
        it.addChild(sprites.createSprite("lamp"))
        it.addChild(sprites.createSprite("shatun"))
    }

    private fun bike(hour: Int): BikeController {
        Trace.enabled = false
        // hour*3600000 is the hour in milliseconds (22 gives 79,200,000), and Ticker.now is
        // subtracted from it.
        Clock.origin = hour * 3600000L - Ticker.now
        return BikeController(sprites, streetLife(LandscapeContext(ThreadController())).landscapeView, man, clip).also { it.mount() }
    }

    @Test
    fun theMountedManRidesAtNightWithHisLampsLitAndTapsHalveHalveThenQuadrupleHisSpeed() {
        val bike = bike(22)
        assertEquals("Bike", man.getBody().armature.skin)
        // The lamp is moved from the clip onto the man.
        assertTrue(clip.getChildByName("lamp") == null && man.getChildByName("lamp") != null)
        assertTrue(man.getChildByName("head_light")!!.isVisible)
        assertEquals(1f, man.getChildByName("lamp")!!.requestColorTransform()[0])
        bike.applySpeed(0.12f)
        val speeds = (1..3).map {
            man.onTap.dispatch(RsMotionEvent(0f, 0f))
            man.speed
        }
        // From 0.12 each tap takes the current speed: halved to 0.06, halved to 0.03, then
        // quadrupled to 0.12.
        assertEquals(listOf(0.06f, 0.03f, 0.12f), speeds)
        // vx already equals the speed here, with no tick between.
        assertEquals(0.12f, man.vx)
    }

    @Test
    fun theRideGoesTowardTheTargetAndEndsThereFromEitherSide() {
        val bike = bike(12)
        assertFalse(man.getChildByName("head_light")!!.isVisible)
        // Direction 2 rides toward 300, and direction 1 rides toward 100.
        for ((direction, target) in listOf(2 to 300f, 1 to 100f)) {
            man.direction = direction
            bike.applySpeed(0.1f)
            val ride = BikeBehavior(man, bike)
            ride.targetX = target
            ride.start()
            assertTrue(man.isControlled)
            // 600 ticks of 16 ms give 9.6 s of riding.
            repeat(600) { ride.tick(16) }
            assertEquals(target, man.worldX)
            // At the target the ride stops and the man is no longer controlled.
            assertFalse(ride.isRunning || man.isControlled)
        }
    }
}
