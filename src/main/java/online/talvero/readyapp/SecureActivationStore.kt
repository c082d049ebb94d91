/*
 * Stores one activation session in private shared preferences named after the product ID's hash
 * code. load returns null unless both the token and the lease are present, and a missing expiry
 * comes back as an empty string. save and clear use commit, which writes synchronously, so the
 * change is on disk when they return.
 */
package online.talvero.readyapp

import android.content.Context

data class ActivationSession(val activationToken: String, val lease: String, val leaseExpiresAt: String)

/** Keeps the activation token and the latest lease in private preferences. */
class SecureActivationStore(context: Context, productId: String) {
    private val prefs = context.applicationContext
        .getSharedPreferences("mn_activation_${productId.hashCode()}", Context.MODE_PRIVATE)

    fun load(): ActivationSession? {
        val token = prefs.getString("activation_token", null) ?: return null
        val lease = prefs.getString("lease", null) ?: return null
        return ActivationSession(token, lease, prefs.getString("lease_expires_at", null).orEmpty())
    }

    fun save(session: ActivationSession) {
        prefs.edit()
            .putString("activation_token", session.activationToken)
            .putString("lease", session.lease)
            .putString("lease_expires_at", session.leaseExpiresAt)
            .commit()
    }

    fun clear() {
        prefs.edit().clear().commit()
    }
}
