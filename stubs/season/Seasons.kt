// Stand-in for the host's list of season ids.
package season

object Seasons {
    @JvmField
    val all: List<String> = listOf("spring", "summer", "autumn", "naked", "winter")
}
