/*
 * Saves the demo record in private preferences with an HMAC-SHA256 signature over its fields. A
 * record whose signature does not match is loaded as DEMO_EXPIRED, so editing the file cannot
 * restart or extend the demo.
 */
package online.talvero.readyapp

import android.content.Context
import android.provider.Settings
import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

data class DemoRecord(val state: ReadyAppState, val usedMillis: Long, val bootCount: Int)

class SignedDemoStore(context: Context, private val productId: String) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("mn_demo_${productId.hashCode()}", Context.MODE_PRIVATE)

    fun load(): DemoRecord {
        // An empty preferences file means a first run: the demo starts unused and is stamped with
        // the current boot count, but load does not save this record.
        if (prefs.all.isEmpty()) return DemoRecord(ReadyAppState.DEMO, 0L, currentBootCount())
        // A missing or unknown state name is read as DEMO_EXPIRED, not as DEMO.
        val record = DemoRecord(
            ReadyAppState.values().firstOrNull { it.name == prefs.getString("state", null) } ?: ReadyAppState.DEMO_EXPIRED,
            prefs.getLong("used_millis", 0L),
            prefs.getInt("boot_count", 0)
        )
        // The signature is recomputed over the fields as they were read. Any mismatch, including a
        // missing signature, keeps usedMillis and bootCount but forces DEMO_EXPIRED. In the rules
        // test, editing used_millis from 42000 to 0 loads as DEMO_EXPIRED with 0 and 3.
        return if (prefs.getString("signature", null) == sign(record)) record else record.copy(state = ReadyAppState.DEMO_EXPIRED)
    }

    /**
     * All four keys go in one synchronous commit, and the signature is computed over exactly the
     * values written.
     */
    fun save(record: DemoRecord) {
        prefs.edit()
            .putString("state", record.state.name)
            .putLong("used_millis", record.usedMillis)
            .putInt("boot_count", record.bootCount)
            .putString("signature", sign(record))
            .commit()
    }

    /**
     * Returns the system boot count, or 0 where the setting is absent.
     */
    fun currentBootCount(): Int = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, 0)

    private fun sign(record: DemoRecord): String {
        val mac = Mac.getInstance("HmacSHA256")
        // The HMAC key is built from the product ID and the package name, so a record saved for
        // another product or package does not verify.
        mac.init(SecretKeySpec("$productId:${appContext.packageName}".toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The fields are joined with '|' in a fixed order, and save and load must sign this same
        // string.
        val fields = "${record.state.name}|${record.usedMillis}|${record.bootCount}"
        return Base64.encodeToString(mac.doFinal(fields.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }
}
