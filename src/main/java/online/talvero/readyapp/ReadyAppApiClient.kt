/*
 * Sends the three license calls as JSON POSTs to the configured base URL and turns replies into
 * results or exceptions. activate is unsigned and carries the device public key. refresh and
 * deactivate set signed, so post adds a timestamp, a nonce and an ECDSA signature from
 * DeviceIdentity over a canonical request string. A non-2xx reply is raised as
 * ReadyAppApiException with the server's error code and message.
 */
package online.talvero.readyapp

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

internal class ReadyAppApiClient(private val config: ReadyAppConfig, private val identity: DeviceIdentity) {
    fun activate(licenseKey: String, deviceLabel: String? = null): ActivationResult {
        val body = JSONObject()
            .put("license_key", licenseKey.trim())
            .put("product", config.productId)
            .put("installation_id", identity.installationId)
            .put("device_public_key", identity.getPublicKeyPem())
            .put("device_label", deviceLabel)
            .toString()
        return parseActivation(post("/licenses/activate", body, signed = false))
    }

    fun refresh(activationToken: String): ActivationResult {
        val body = JSONObject()
            .put("activation_token", activationToken)
            .put("product", config.productId)
            .put("installation_id", identity.installationId)
            .toString()
        return parseActivation(post("/licenses/refresh", body, signed = true))
    }

    fun deactivate(activationToken: String) {
        val body = JSONObject()
            .put("activation_token", activationToken)
            .put("product", config.productId)
            .put("installation_id", identity.installationId)
            .toString()
        post("/licenses/deactivate", body, signed = true)
    }

    private fun parseActivation(root: JSONObject): ActivationResult {
        val data = root.getJSONObject("data")
        return ActivationResult(
            activationToken = data.optString("activation_token").ifBlank { null },
            lease = data.getString("lease"),
            leaseExpiresAt = data.getString("lease_expires_at")
        )
    }

    private fun post(path: String, body: String, signed: Boolean): JSONObject {
        val payload = body.toByteArray(Charsets.UTF_8)
        val url = URL(config.apiBaseUrl.trimEnd('/') + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            if (signed) {
                val timestamp = (System.currentTimeMillis() / 1000).toString()
                val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }.toHex()
                // The five fields are joined by newlines: method, URL path, Unix seconds, a
                // 48-hex-character nonce from 24 random bytes, and the 64-hex SHA-256 of the exact
                // body bytes written below.
                val canonical = listOf("POST", url.path, timestamp, nonce, payload.sha256Hex())
                    .joinToString("\n")
                setRequestProperty("X-MN-Timestamp", timestamp)
                setRequestProperty("X-MN-Nonce", nonce)
                setRequestProperty("X-MN-Signature", identity.signBase64Url(canonical.toByteArray(Charsets.UTF_8)))
            }
        }
        connection.outputStream.use { it.write(payload) }
        val statusCode = connection.responseCode
        // Error replies come from errorStream and must still be JSON, since the body is parsed
        // before the status check.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        val json = JSONObject(text)
        if (statusCode !in 200..299) {
            throw ReadyAppApiException(
                json.optString("error", "REQUEST_FAILED"),
                json.optString("message", "Request failed"),
                statusCode
            )
        }
        return json
    }

    private fun ByteArray.sha256Hex(): String = MessageDigest.getInstance("SHA-256").digest(this).toHex()
    /**
     * %02x prints a negative Byte unsigned, so -1 becomes ff and every byte gives exactly two
     * characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
