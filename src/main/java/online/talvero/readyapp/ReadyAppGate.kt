/*
 * Tracks how much foreground time a demo has used and saves it through a store. The record moves
 * from DEMO to DEMO_EXPIRED once the limit is reached, or to LICENSED or LICENSE_REVOKED when
 * asked. onForeground starts a session timer, checkpoint adds the elapsed time to the saved record
 * and restarts the timer, and onBackground checkpoints and then stops it. All methods share the
 * record and session start under one lock.
 */
package online.talvero.readyapp

import android.content.Context
import android.os.SystemClock

class ReadyAppGate(context: Context, private val config: ReadyAppConfig) {
    private val store = SignedDemoStore(context, config.productId)
    private var record = store.load()
    /**
     * Monotonic start of the current unsaved foreground interval; null means no demo session is
     * being timed.
     */
    private var foregroundStartedAt: Long? = null

    @Synchronized
    fun onForeground(): ReadyAppSnapshot {
        val boot = store.currentBootCount()
        // Only saves when the boot count differs, so repeated foreground calls in the same boot
        // cause no write.
        if (record.bootCount != boot) {
            record = record.copy(bootCount = boot)
            store.save(record)
        }
        // The null check keeps a second onForeground from resetting a running session and losing
        // its time.
        if (record.state == ReadyAppState.DEMO && foregroundStartedAt == null) {
            foregroundStartedAt = SystemClock.elapsedRealtime()
        }
        return snapshot()
    }

    @Synchronized
    fun checkpoint(): ReadyAppSnapshot {
        val now = SystemClock.elapsedRealtime()
        val started = foregroundStartedAt
        if (record.state == ReadyAppState.DEMO && started != null) {
            record = record.copy(
                usedMillis = record.usedMillis + (now - started).coerceAtLeast(0L)
            )
            // Restarting at now counts each interval once; e.g. a start at 1000 with checkpoints
            // at 31000 and 61000 adds 30000 each time.
            foregroundStartedAt = now
            if (record.usedMillis >= config.demoLimitMillis) {
                record = record.copy(state = ReadyAppState.DEMO_EXPIRED)
            }
            store.save(record)
        }
        return snapshot()
    }

    @Synchronized
    fun onBackground(): ReadyAppSnapshot {
        val result = checkpoint()
        foregroundStartedAt = null
        return result
    }

    @Synchronized
    fun markLicensed() {
        foregroundStartedAt = null
        record = record.copy(state = ReadyAppState.LICENSED)
        store.save(record)
    }

    @Synchronized
    fun markRevoked() {
        foregroundStartedAt = null
        record = record.copy(state = ReadyAppState.LICENSE_REVOKED)
        store.save(record)
    }

    @Synchronized
    fun snapshot(): ReadyAppSnapshot {
        val now = SystemClock.elapsedRealtime()
        // Time since the last checkpoint is not yet in record.usedMillis, so it is added here to
        // report live usage.
        val currentSession = foregroundStartedAt?.let { (now - it).coerceAtLeast(0L) } ?: 0L
        val remaining = if (record.state == ReadyAppState.LICENSED) {
            Long.MAX_VALUE
        } else {
            DemoClock.remaining(record.usedMillis, currentSession, config.demoLimitMillis)
        }
        // Reports expiry as soon as remaining reaches zero, even before the next checkpoint saves
        // DEMO_EXPIRED.
        val state = if (record.state == ReadyAppState.DEMO && remaining == 0L) {
            ReadyAppState.DEMO_EXPIRED
        } else {
            record.state
        }
        return ReadyAppSnapshot(
            state = state,
            usedMillis = record.usedMillis + currentSession,
            remainingMillis = remaining,
            warningMinutes = if (state == ReadyAppState.DEMO) DemoClock.warningMinutes(remaining) else null
        )
    }
}
