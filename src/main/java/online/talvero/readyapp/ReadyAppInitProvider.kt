/*
 * Reads the app's manifest metadata when the process starts. It installs the runtime only when the
 * feature is enabled and both product id and purchase URL are present. The lease key may be full
 * PEM with escaped newlines or bare base64, which gets wrapped in PEM markers. The query and write
 * methods do nothing.
 */
package online.talvero.readyapp

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

/** Installs ReadyApp before Application.onCreate and every Activity. */
class ReadyAppInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Returning false when there is no Application context reports that the provider failed to
        // load.
        val app = context?.applicationContext as? Application ?: return false
        val metadata = app.packageManager
            .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData ?: Bundle.EMPTY
        val enabled = metadata.getBoolean("online.talvero.readyapp.ENABLED", false)
        // Disabled or incomplete metadata still returns true, so the provider loads but nothing is
        // installed.
        if (!enabled) return true

        val product = metadata.getString("online.talvero.readyapp.PRODUCT_ID").orEmpty()
        val purchase = metadata.getString("online.talvero.readyapp.PURCHASE_URL").orEmpty()
        if (product.isBlank() || purchase.isBlank()) return true
        val rawKey = metadata.getString("online.talvero.readyapp.LEASE_PUBLIC_KEY").orEmpty()
        val publicKey = when {
            // Turns literal backslash-n sequences from the manifest string into real line breaks.
            rawKey.startsWith("-----BEGIN") -> rawKey.replace("\\n", "\n")
            rawKey.isBlank() -> null
            else -> "-----BEGIN PUBLIC KEY-----\n$rawKey\n-----END PUBLIC KEY-----"
        }.orEmpty()
        ReadyAppRuntime.install(
            app,
            ReadyAppConfig(
                productId = product,
                purchaseUrl = purchase,
                leasePublicKeyPem = publicKey
            )
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
