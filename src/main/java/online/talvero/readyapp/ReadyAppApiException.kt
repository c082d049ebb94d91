package online.talvero.readyapp

data class ActivationResult(val activationToken: String?, val lease: String, val leaseExpiresAt: String)

/** An error answer of the licence API: its code, message and HTTP status. */
class ReadyAppApiException(val code: String, message: String, val statusCode: Int) : Exception(message)
