package app.street.vehicle

/** The paint variants that every rideable vehicle comes in: one sprite each. */
class VehicleCatalog {
    /**
     * Shared through INSTANCE, and exposed only as a read-only List.
     */
    private val variants = listOf("01", "02", "03", "04")

    fun getVariants(): List<String> = variants

    companion object {
        val INSTANCE = VehicleCatalog()
    }
}
