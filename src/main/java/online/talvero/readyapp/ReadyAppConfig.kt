package online.talvero.readyapp

/** Product settings read from the manifest; the API address can be pointed elsewhere by a system property. */
data class ReadyAppConfig(
    val productId: String,
    val purchaseUrl: String,
    val leasePublicKeyPem: String,
    val apiBaseUrl: String = System.getProperty("online.talvero.readyapp.API_BASE_URL") ?: "https://api.talvero.online",
    val demoLimitMillis: Long = 60L * 60_000L
)
