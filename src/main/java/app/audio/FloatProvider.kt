package app.audio

/** Gives a value when asked, such as the pan of a sound that follows its source. */
interface FloatProvider {
    fun run(): Float
}
