/*
 * Builds gift-box, star and stripe particles inside a container placed just after the galvivik in
 * its parent's child order. The spawner is handed to each Particle, and it also keeps a list that
 * tick walks every frame through addParticle and removeParticle. A burst first makes sure a
 * container is attached, then picks a speed and a count and launches each particle from the
 * galvivik's origin. tick expects a particle that dies during its own tick to have already removed
 * itself from the list.
 */
package galvivik

import geom.Vector2
import rs.lib.mp.gl.actor.ActorDepth
import rs.lib.mp.pixi.DisplayObjectContainer
import scene.SpawnListener
import app.util.MathUtil
import kotlin.math.floor
import kotlin.random.Random

class ParticleSpawner(private val galvivik: Galvivik) {
    /**
     * Given each new display object once it is in the container and before the particle starts.
     */
    var listener: SpawnListener? = null
    /**
     * Stays null until the first burst, and is rebuilt whenever it is null or detached from a
     * parent.
     */
    private var container: DisplayObjectContainer? = null
    /**
     * Recomputed on every burst, for example galvivik scale 1 with bodyScale 0.35 gives 1. It
     * scales velocities and the floor offset.
     */
    var sizeScale = 1f
        private set
    /**
     * Holds 0.02 squared, which is 0.0004.
     */
    val threshold = Math.pow(0.02f.toDouble(), 2.0).toFloat()
    private val particles = ArrayList<Particle>()

    private fun createBox(): Particle {
        val box = galvivik.context.getLibrary().buildObject("GiftBox") as DisplayObjectContainer
        val ribbon = box.getChildByName("ribbon")
        val body = box.getChildByName("body")
        // Colors come in pairs: body color followed by its ribbon color
        val index = floor(Random.nextFloat() * palette.size / 2f).toInt() * 2
        // index is even, from 0 to 10, so index + 1 stays in range. For example, a roll of 0.5
        // gives floor(3) * 2 = 6, so the body takes palette[6] and the ribbon palette[7].
        body.setColor(palette[index])
        ribbon.setColor(palette[index + 1])
        // The box scale falls in [0.4, 0.8) times the galvivik scale.
        val scaleFactor = ((Random.nextFloat() * 0.4 + 0.4) * galvivik.getScale()).toFloat()
        box.setScaleX(scaleFactor)
        box.setScaleY(scaleFactor)
        val particle = Particle(this, box)
        particle.isBox = true
        // The random term is multiplied by zero, so every box gets a weight of 0.4.
        particle.weight = (Random.nextFloat() * 0.0 + 0.4).toFloat()
        return particle
    }

    private fun createStar(): Particle {
        val star = galvivik.context.getLibrary().buildObject("GiftStar") as DisplayObjectContainer
        star.setColor(0xffe868)
        // A star's scale falls in [0.3, 0.7) times the galvivik scale, and its weight falls in
        // [0.4, 0.5).
        val scaleFactor = ((Random.nextFloat() * 0.4 + 0.3) * galvivik.getScale()).toFloat()
        star.setScaleX(scaleFactor)
        star.setScaleY(scaleFactor)
        val particle = Particle(this, star)
        particle.isBox = false
        particle.weight = (Random.nextFloat() * 0.1 + 0.4).toFloat()
        return particle
    }

    private fun createStripe(): Particle {
        val stripe = galvivik.context.getLibrary().buildObject("GiftStripe") as DisplayObjectContainer
        // A stripe takes a single palette color and a scale in [0.3, 0.5), with a fixed weight and
        // no spin.
        stripe.setColor(MathUtil.randomIntItem(palette))
        val scaleFactor = ((Random.nextFloat() * 0.2 + 0.3) * galvivik.getScale()).toFloat()
        stripe.setScaleX(scaleFactor)
        stripe.setScaleY(scaleFactor)
        val particle = Particle(this, stripe)
        particle.isStripe = true
        particle.weight = 0.2f
        particle.spin = 0f
        return particle
    }

    fun releaseContainer() {
        container?.dispose()
        container = null
    }

    /**
     * Unlike releaseContainer, the container is not disposed and stays in the display tree.
     */
    fun forgetContainer() {
        container = null
    }

    fun spawnParticles() {
        var current = container
        if (current?.parent == null) {
            val parentContainer = galvivik.requireParent()
            val index = parentContainer.getChildren().indexOf(galvivik)
            current = DisplayObjectContainer()
            container = current
            current.setName("particleContainer")
            // Place the container between the galvivik and the next child in depth
            var z = galvivik.getWorldZ() + 1
            // If the next child's z is 14 and the galvivik's is 10, the container gets 12. If the
            // galvivik is the last child or the next z is NaN, it gets 11.
            if (index < parentContainer.getChildren().size - 1) {
                val childAt = parentContainer.getChildAt(index + 1)
                val childZ = ActorDepth.worldZOf(childAt)
                if (!childZ.isNaN()) {
                    z = galvivik.getWorldZ() + (childZ - galvivik.getWorldZ()) / 2f
                }
            }
            current.setPseudoZ(z)
            // Inserting at index + 1 keeps the particles directly after the galvivik in child order.
            parentContainer.addChildAt(current, index + 1)
        }
        val particleContainer = current
        val origin = Vector2(0f, 0f)
        // The galvivik's local origin is converted into the container's space so that particles
        // start where the galvivik is drawn.
        val local = particleContainer.globalToLocal(galvivik.localToGlobal(origin))
        sizeScale = galvivik.getScale() * galvivik.bodyScale / 0.35f
        var total = 20
        val randomCount = MathUtil.randomBetween(8, 20)
        // Kind 2, rolled 10% of the time, spawns only stars.
        val kind = if (Random.nextFloat() < 0.1) 2 else 1
        var speedFactor = (0.8 + Random.nextFloat() * 0.4).toFloat()
        // In 10% of bursts the speed is 1.5 with the default 20 particles. Of the rest, 5% (about
        // 4.5% overall) use speed 2.5 and 28 particles. Otherwise the speed stays in [0.8, 1.2)
        // and the count comes from randomBetween(8, 20).
        if (Random.nextFloat() < 0.1) {
            speedFactor = 1.5f
        } else if (Random.nextFloat() < 0.05) {
            speedFactor = 2.5f
            total = 28
        } else {
            total = randomCount
        }
        for (i in 0 until total) {
            var particle: Particle? = null
            var baseSpeed = 0f
            val roll = Random.nextFloat()
            when (kind) {
                // Kind 1 gives 30% boxes with an extra base speed of 20, 60% stripes and 10%
                // stars.
                1 -> if (roll < 0.3) {
                    particle = createBox()
                    baseSpeed = 20f
                } else if ((roll < 0.9)) {
                    particle = createStripe()
                } else {
                    particle = createStar()
                }
                2 -> particle = createStar()
            }
            checkNotNull(particle)
            particle.x = local.data[0]
            particle.y = local.data[1]
            // A box rolled at 0.5 with speedFactor 1 and sizeScale 1 gets (20 + 25) / 1000 =
            // 0.045. Half of all particles then have their direction flipped.
            particle.vx = (baseSpeed + Random.nextFloat() * 50 * speedFactor) / 1000f * sizeScale
            if (Random.nextFloat() < 0.5) {
                particle.vx = -particle.vx
            }
            // vy is always negative. With speedFactor 1 and sizeScale 1 it falls between -0.15 and
            // -0.35.
            particle.vy = -(150 + Random.nextFloat() * 200 * speedFactor) / 1000f * sizeScale
            // The floor sits from 0 up to 10 scaled units past the starting y.
            particle.floorY = local.data[1] + Random.nextFloat() * 10 * sizeScale
            particle.rotation = (Random.nextFloat() * Math.PI * 2.0).toFloat()
            particleContainer.addChild(particle.displayObject)
            listener?.onSpawn(particle.displayObject)
            particle.start()
        }
    }

    fun addParticle(p: Particle) {
        particles.add(p)
    }

    fun removeParticle(p: Particle) {
        // p must be in the list, because indexOf returns -1 for a missing item and removeAt(-1)
        // throws.
        particles.removeAt(particles.indexOf(p))
    }

    fun tick(ms: Long) {
        var i = 0
        var size = particles.size
        // size is read once, so particles added during this pass wait until the next tick. For
        // example, in [a, b, c], if a removes itself, then i steps back to 0 and size drops to 2,
        // so b, now at index 0, is ticked next.
        while (i < size) {
            val particle = particles[i]
            particle.tick(ms)
            // A particle that is no longer alive has left the list
            if (!particle.isAlive) {
                i--
                size--
            }
            i++
        }
    }

    companion object {
        private val palette = intArrayOf(
            0x11c4ff,
            0x84e1ff,
            0xff7bb9,
            0xffccc7,
            0x73dc4a,
            0x9aef79,
            0xffa500,
            0xffca68,
            0xfee558,
            0xfff5c0,
            0xffffff,
            0xdc6262
        )
    }
}
