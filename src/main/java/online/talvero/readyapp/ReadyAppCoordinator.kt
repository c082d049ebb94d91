/*
 * Ties device identity, the HTTP client, stored activation sessions, lease verification and the
 * gate into activate, refresh, deactivate and a local restore. A session is saved only after its
 * lease verifies, and it is cleared together with marking the gate revoked. Every operation except
 * deactivate returns the gate's snapshot.
 */
package online.talvero.readyapp

import android.content.Context

/** Client engine for hosted licensing. */
class ReadyAppCoordinator(context: Context, val config: ReadyAppConfig) {
    val gate = ReadyAppGate(context, config)
    private val identity = DeviceIdentity(context, config.productId)
    private val api = ReadyAppApiClient(config, identity)
    private val sessions = SecureActivationStore(context, config.productId)
    private val leases = ReadyAppLeaseVerifier(config)

    /** Restores and verifies local state without forcing a network round trip. */
    fun restoreLocalState(): ReadyAppSnapshot {
        val session = sessions.load()
        if (session != null && leases.verify(session.lease)) {
            gate.markLicensed()
        } else if (gate.snapshot().state == ReadyAppState.LICENSED) {
            sessions.clear()
            gate.markRevoked()
        }
        return gate.snapshot()
    }

    /** Activates a license key on this device and stores the verified lease. */
    fun activate(licenseKey: String, deviceLabel: String? = null): ReadyAppSnapshot {
        val result = api.activate(licenseKey, deviceLabel)
        val token = result.activationToken
            ?: throw ReadyAppApiException("ACTIVATION_TOKEN_MISSING", "The server did not return an activation token.", 502)
        if (!leases.verify(result.lease)) {
            throw ReadyAppApiException("LEASE_INVALID", "The signed license lease is invalid.", 502)
        }
        // Saved only after both checks, so a reply without a token or a valid lease never reaches
        // storage.
        sessions.save(ActivationSession(token, result.lease, result.leaseExpiresAt))
        gate.markLicensed()
        return gate.snapshot()
    }

    /** Obtains a new lease and revokes the license right away after a server denial. */
    fun refresh(): ReadyAppSnapshot {
        // With no stored session, no request is made and the current snapshot is returned.
        val current = sessions.load() ?: return gate.snapshot()
        try {
            val result = api.refresh(current.activationToken)
            if (!leases.verify(result.lease)) {
                throw ReadyAppApiException("LEASE_INVALID", "The signed license lease is invalid.", 502)
            }
            // The stored activation token is kept, and any token in the refresh reply is ignored.
            sessions.save(current.copy(lease = result.lease, leaseExpiresAt = result.leaseExpiresAt))
            gate.markLicensed()
        } catch (exception: ReadyAppApiException) {
            // Only these denial codes clear the session. Other codes, including LEASE_INVALID
            // thrown above, and non-API exceptions such as I/O failures leave it stored.
            if (exception.code in setOf("LICENSE_REVOKED", "LICENSE_EXPIRED", "INVALID_GENERATION", "DEVICE_REMOVED", "ACTIVATION_INVALID")) {
                sessions.clear()
                gate.markRevoked()
            }
            throw exception
        }
        return gate.snapshot()
    }

    fun deactivate() {
        // If the server call throws, the session is not cleared and the gate is not revoked.
        sessions.load()?.let { api.deactivate(it.activationToken) }
        sessions.clear()
        gate.markRevoked()
    }

}
