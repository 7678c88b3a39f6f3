// Stand-in for the host's crash-report log: keys recorded before an error is raised.
package logging

class Log {
    private val values = LinkedHashMap<String, Any?>()

    fun setBoolean(key: String, value: Boolean) { values[key] = value }

    fun setString(key: String, value: String?) { values[key] = value }

    fun setInt(key: String, value: Int) { values[key] = value }

    companion object {
        val instance = Log()

        /** Records a non-fatal error. */
        fun error(t: Throwable) = rs.core.severe(t.message)

        /** Records a key for the next crash report. */
        fun w(key: String, value: String?) = instance.setString(key, value)
    }
}
