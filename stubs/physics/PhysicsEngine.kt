// Stand-in for the host's 2D physics engine: the world that moves the bodies and ropes of
// landscape actors. Nothing is simulated here; the world keeps what it is told.
package physics

object PhysicsEngine {
    private val manager = Manager()

    fun getManager() = manager

    class Manager {
        private val world = World()

        fun getWorld() = world
    }

    class World {
        private val jointLengthFactors = HashMap<Long, Float>()
        private val bodyPositions = HashMap<Long, Pair<Float, Float>>()
        private var wind = Triple(0f, 0f, 0f)

        fun setJointLengthFactor(joint: Long, factor: Float) {
            jointLengthFactors[joint] = factor
        }

        /** The wind as a speed and the force it gives along x and y. */
        fun setWind(speed: Float, forceX: Float, forceY: Float) {
            wind = Triple(speed, forceX, forceY)
        }

        fun setBodyPosition(body: Long, x: Float, y: Float) {
            bodyPositions[body] = Pair(x, y)
        }
    }
}
