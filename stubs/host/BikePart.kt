// Stand-in for the host and the town landscape that holds the bike (`part Bike`): a man at the
// left of the street (depth 30) mounts a bike clip (a blank lamp and crank) and rides at 0.12
// units a millisecond toward x 800. `--tap T` taps the man.
package host

import bikes.BikeBehavior
import bikes.BikeController
import people.Man
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree

val BIKE = Part { host ->
    val view = streetLife(host.context).landscapeView
    val sprites = SpriteTree()
    val man = Man().also {
        it.name = "rider"
        it.worldZ = 30f
    }
    host.stage.addChild(man)
    val clip = Container().also {
        it.name = "Bike"
        it.addChild(sprites.createSprite("lamp"))
        it.addChild(sprites.createSprite("shatun"))
    }
    val bike = BikeController(sprites, view, man, clip)
    bike.mount()
    bike.applySpeed(0.12f)
    val ride = BikeBehavior(man, bike)
    ride.targetX = 800f
    ride.start()
    fun lights(): String {
        val lamp = man.getChildByName("lamp") as DisplayObject
        val headLight = man.getChildByName("head_light")
        val ground = FloatArray(8).also { host.context.updateColorTransform(it, 0f, "ground") }
        return "lamp tint %.2f (the ground %.2f), headlight %s".format(
            lamp.requestColorTransform()[0], ground[0], if (headLight?.isVisible == true) "lit" else "dark")
    }
    fun state() = "x=%.0f speed %.3f, pedals x%.2f, crank %.4f rad/ms, ride sound %s".format(
        man.worldX, man.speed, man.getBody().armature.getAnimation().timeScale, bike.wheelRotation,
        if (man.sound.isPlaying()) "on" else "off")
    Trace.line("bike: mounted: skin ${man.getBody().armature.skin}, bells ${man.sounds.joinToString()}, ${lights()}; ${state()}")
    object : Piece(man) {
        override fun tick(dt: Long) {
            val riding = ride.isRunning
            ride.tick(dt)
            if (riding && !ride.isRunning) Trace.line("bike: arrived, ${state()}")
        }

        override fun tap() {
            super.tap()
            Trace.line("bike: tapped, ${state()}")
        }

        override fun report() = Trace.line("bike: ${state()}")
    }
}
