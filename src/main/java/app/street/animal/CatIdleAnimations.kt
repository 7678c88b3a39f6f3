package app.street.animal

/**
 * The cat's idle animations in the sit and lie poses.
 */
object CatIdleAnimations {
    fun sitNames(): Array<String> = CatScript.sitIdleAnimations

    fun lieNames(): Array<String> = CatScript.lieIdleAnimations
}
