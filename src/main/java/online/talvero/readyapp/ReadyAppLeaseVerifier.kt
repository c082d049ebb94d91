/*
 * Checks a lease token of the form payload.signature, both URL-safe base64. It verifies an ECDSA
 * SHA-256 signature over the payload text with the configured public key, then matches the
 * product, status and time claims. Any parse, key, signature or missing-claim failure is caught
 * and makes the result false.
 */
package online.talvero.readyapp

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

class ReadyAppLeaseVerifier(private val config: ReadyAppConfig) {
    fun verify(token: String, nowEpochSeconds: Long = System.currentTimeMillis() / 1_000L): Boolean = runCatching {
        val parts = token.split('.')
        require(parts.size == 2)
        val payload = decode(parts[0])
        val signature = decode(parts[1])
        val publicPem = config.leasePublicKeyPem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s".toRegex(), "")
        require(publicPem.isNotBlank())
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(publicPem, Base64.DEFAULT)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        // The signature covers the encoded payload segment as received, not its decoded bytes.
        verifier.update(parts[0].toByteArray(Charsets.UTF_8))
        require(verifier.verify(signature))
        val body = JSONObject(String(payload, Charsets.UTF_8))
        val claims = body.getJSONObject("claims")
        claims.getString("product") == config.productId &&
            claims.getString("status") == "ACTIVE" &&
            claims.getLong("iat") <= nowEpochSeconds + 300L &&
            claims.getLong("exp") > nowEpochSeconds
    }.getOrElse { false }

    private fun decode(value: String): ByteArray =
        Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
}
