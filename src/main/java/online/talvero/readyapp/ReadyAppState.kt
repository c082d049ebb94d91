package online.talvero.readyapp

enum class ReadyAppState { DEMO, DEMO_EXPIRED, LICENSED, LICENSE_REVOKED }

data class ReadyAppSnapshot(
    val state: ReadyAppState,
    val usedMillis: Long,
    val remainingMillis: Long,
    val warningMinutes: Int?
)

/** Demo time arithmetic shared by the gate and its snapshots. */
object DemoClock {
    fun remaining(usedMillis: Long, currentSessionMillis: Long, limitMillis: Long): Long =
        (limitMillis - usedMillis - currentSessionMillis).coerceAtLeast(0L)

    /** The smallest of 1, 5 and 15 minutes that the time left is within, or null when above all. */
    fun warningMinutes(remainingMillis: Long): Int? =
        listOf(1, 5, 15).firstOrNull { remainingMillis <= it * 60_000L }
}
