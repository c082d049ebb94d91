/*
 * Gives this installation a persistent random identifier and an EC P-256 signing key kept in the
 * Android Keystore. The identifier is read or created once, at construction, in private
 * preferences; the key is looked up, or generated on first use, on each call for the public key or
 * a signature. The preferences name and the key alias both come from the product id's hashCode, so
 * instances for the same product share them.
 */
package online.talvero.readyapp

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

/** Keeps an installation identifier and an Android Keystore signing key. */
class DeviceIdentity internal constructor(context: Context, productId: String) {
    private val prefs = context.applicationContext
        .getSharedPreferences("mn_device_${productId.hashCode()}", Context.MODE_PRIVATE)
    private val alias = "${productId.hashCode()}"

    /**
     * The also binds only to the new UUID, so the id is written, synchronously through commit,
     * only when none was stored.
     */
    val installationId: String = prefs.getString("installation_id", null) ?: UUID.randomUUID().toString()
        .also { prefs.edit().putString("installation_id", it).commit() }

    fun getPublicKeyPem(): String {
        val encoded = Base64.encodeToString(keyPair().certificate.publicKey.encoded, Base64.NO_WRAP)
        // PEM body lines are 64 characters; publicKey.encoded is the X.509 SubjectPublicKeyInfo
        // form.
        val wrapped = encoded.chunked(64).joinToString("\n")
        return "-----BEGIN PUBLIC KEY-----\n$wrapped\n-----END PUBLIC KEY-----"
    }

    fun signBase64Url(value: ByteArray): String {
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initSign(keyPair().privateKey)
            update(value)
        }.sign()
        // The DER signature becomes unpadded base64url.
        return Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_WRAP).trimEnd('=')
    }

    private fun keyPair(): KeyStore.PrivateKeyEntry {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(alias, null) as? KeyStore.PrivateKeyEntry)?.let { return it }
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
        }.generateKeyPair()
        // The entry is read back after generation, so both paths return the same PrivateKeyEntry
        // type.
        return keyStore.getEntry(alias, null) as KeyStore.PrivateKeyEntry
    }
}
