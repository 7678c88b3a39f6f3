// Stand-in for the host's distance colouring: daylight leaves colours as they are.
package yo.lib.mp.gl.landscape.context

object ColorUtil {
    private val IDENTITY = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun apply(scene: Any?, ct: FloatArray, distanceMeters: Float, layer: String) {
        IDENTITY.copyInto(ct, 0, 0, minOf(ct.size, IDENTITY.size))
    }

    /** Tints [ct] as the context's light colours an object at depth fraction [k] of the camera's range. */
    fun tint(context: LandscapeContext, ct: FloatArray, k: Float) = context.computeColorTransform(ct, k)
}
