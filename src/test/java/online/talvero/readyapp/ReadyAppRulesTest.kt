/*
 * Checks the library's parts one at a time under Robolectric. These are the demo clock arithmetic,
 * the gate's timing and states, the signed demo store, the lease verifier, and the coordinator's
 * handling of a denied refresh or a lease that no longer verifies. The last tests cover how the
 * init provider reads the manifest. Elapsed time is moved with the shadow system clock. Every
 * object in a test is built for the same product ID, so gates, stores and coordinators made
 * separately read the same preferences files.
 */
package online.talvero.readyapp

import android.content.Context
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import stubs.Phone

/** The rules and error paths that the library's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class ReadyAppRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val product = "rules.product"

    /**
     * demoLimitMillis defaults to the same 60 minutes as ReadyAppConfig, and the lease key PEM is
     * blank.
     */
    private fun config(limit: Long = 60L * 60_000L) = ReadyAppConfig(product, "https://velmerio.online/buy", "", demoLimitMillis = limit)

    /**
     * Moves the Robolectric system clock forward; the gate tests rely on this to add elapsed time.
     */
    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    /**
     * Base64url without padding or line breaks, the form used for both parts of a lease token.
     */
    private fun base64Url(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    @Test
    fun demoClockFloorsAtZeroAndWarnsAtFifteenFiveAndOneMinutes() {
        // 50 s used plus 20 s in session against a 60 s limit would leave -10 s, which is floored
        // to 0. 30 s plus 20 s leaves 10 s.
        assertEquals(0L, DemoClock.remaining(50_000L, 20_000L, 60_000L))
        assertEquals(10_000L, DemoClock.remaining(30_000L, 20_000L, 60_000L))
        // Each step is inclusive: exactly 15 minutes warns 15 and one millisecond more warns
        // nothing, while exactly 5 and 1 minutes warn 5 and 1.
        assertEquals(
            listOf(null, 15, 5, 1),
            listOf(15 * 60_000L + 1, 15 * 60_000L, 5 * 60_000L, 60_000L).map { DemoClock.warningMinutes(it) }
        )
    }

    @Test
    fun gateCountsEachIntervalOnceAndASecondForegroundKeepsTheRunningSession() {
        val gate = ReadyAppGate(app, config())
        gate.onForeground()
        advance(10)
        // A second onForeground while a session runs must not restart it: 10 s plus 20 s gives
        // 30000, not 20000.
        gate.onForeground()
        advance(20)
        assertEquals(30_000L, gate.checkpoint().usedMillis)
        advance(30)
        // A checkpoint must not count the first 30 s twice: another 30 s gives 60000, not 90000.
        assertEquals(60_000L, gate.checkpoint().usedMillis)
        gate.onBackground()
        // Time spent in the background is not counted.
        advance(30)
        assertEquals(60_000L, gate.snapshot().usedMillis)
    }

    @Test
    fun gateExpiresAtTheLimitAndStopsTimingWhenLicensedOrRevoked() {
        val gate = ReadyAppGate(app, config(limit = 60_000L))
        gate.onForeground()
        advance(60)
        // Reaching the 60 s limit exactly expires the demo, and a new gate for the same product
        // reads DEMO_EXPIRED back from storage.
        assertEquals(ReadyAppState.DEMO_EXPIRED, gate.checkpoint().state)
        assertEquals(ReadyAppState.DEMO_EXPIRED, ReadyAppGate(app, config(limit = 60_000L)).snapshot().state)
        gate.markLicensed()
        // Once licensed, the gate reports Long.MAX_VALUE remaining and no warning, and keeps the
        // 60000 already used.
        assertEquals(ReadyAppSnapshot(ReadyAppState.LICENSED, 60_000L, Long.MAX_VALUE, null), gate.snapshot())
        gate.markRevoked()
        gate.onForeground()
        advance(30)
        // Once revoked, 30 s in the foreground are not added and the remaining time is 0.
        assertEquals(ReadyAppSnapshot(ReadyAppState.LICENSE_REVOKED, 60_000L, 0L, null), gate.checkpoint())
    }

    @Test
    fun signedDemoStoreKeepsTheRecordAndExpiresAnEditedOne() {
        SignedDemoStore(app, product).save(DemoRecord(ReadyAppState.DEMO, 42_000L, 3))
        assertEquals(DemoRecord(ReadyAppState.DEMO, 42_000L, 3), SignedDemoStore(app, product).load())
        // Editing one stored field by hand breaks the signature. Load keeps the edited value but
        // expires the demo.
        app.getSharedPreferences("mn_demo_${product.hashCode()}", Context.MODE_PRIVATE).edit().putLong("used_millis", 0L).commit()
        assertEquals(DemoRecord(ReadyAppState.DEMO_EXPIRED, 0L, 3), SignedDemoStore(app, product).load())
    }

    @Test
    fun leaseVerifierRefusesMalformedWronglySignedAndUnsignedTokensAndABlankKey() {
        // The PEM holds the public key of a second key pair, so a token signed with the first
        // pair's private key must fail to verify.
        val generator = KeyPairGenerator.getInstance("EC").apply { initialize(256) }
        val signer = generator.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(generator.generateKeyPair().public.encoded, Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----"
        val payload = base64Url("""{"claims":{"product":"$product","status":"ACTIVE","iat":0,"exp":9999999999}}""".toByteArray())
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signer.private)
            // The signed bytes are the payload's base64url text, not the raw JSON.
            update(payload.toByteArray())
            base64Url(sign())
        }
        val verifier = ReadyAppLeaseVerifier(config().copy(leasePublicKeyPem = pem))
        // Refused in turn: text with no dot-separated parts, a signature from the other key, an
        // empty signature, and any token when the key is blank.
        assertFalse(verifier.verify("not a lease"))
        assertFalse(verifier.verify("$payload.$signature"))
        assertFalse(verifier.verify("$payload."))
        assertFalse(ReadyAppLeaseVerifier(config()).verify("$payload.$signature"))
    }

    @Test
    fun aDeniedRefreshClearsTheSessionAndRevokes() {
        Phone.hosts()
        val coordinator = ReadyAppCoordinator(app, config())
        val sessions = SecureActivationStore(app, product)
        // With a stored session, refresh fails with ACTIVATION_INVALID. The coordinator must then
        // delete the session and mark the gate revoked.
        sessions.save(ActivationSession("activation-1", "lease", "2030-01-01T00:00:00Z"))
        assertEquals("ACTIVATION_INVALID", assertThrows(ReadyAppApiException::class.java) { coordinator.refresh() }.code)
        assertNull(sessions.load())
        assertEquals(ReadyAppState.LICENSE_REVOKED, coordinator.gate.snapshot().state)
    }

    @Test
    fun restoringALicenceWhoseLeaseNoLongerVerifiesRevokesIt() {
        // The gate is left LICENSED while the stored lease cannot verify against the blank key, so
        // restoring must revoke the licence and clear the session.
        ReadyAppGate(app, config()).markLicensed()
        SecureActivationStore(app, product).save(ActivationSession("activation-1", "lease", ""))
        assertEquals(ReadyAppState.LICENSE_REVOKED, ReadyAppCoordinator(app, config()).restoreLocalState().state)
        assertNull(SecureActivationStore(app, product).load())
    }

    /** Starts a new process whose manifest holds these meta-data; returns the installed config, if any. */
    private fun install(vararg meta: Pair<String, Any>): ReadyAppConfig? {
        Phone.newProcess()
        // The package's meta-data bundle is cleared and refilled, so each install sees only the
        // pairs given. Booleans are stored as booleans and every other value as a string.
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.clear()
        for ((key, value) in meta) {
            if (value is Boolean) metaData.putBoolean("online.talvero.readyapp.$key", value)
            else metaData.putString("online.talvero.readyapp.$key", value as String)
        }
        Robolectric.setupContentProvider(ReadyAppInitProvider::class.java)
        // Any failure reading the coordinator's config counts as nothing installed.
        return runCatching { ReadyAppRuntime.coordinator.config }.getOrNull()
    }

    @Test
    fun initProviderInstallsOnlyWhenEnabledWithAProductAndAPurchaseUrl() {
        // A disabled flag, a missing product ID or a blank purchase URL each installs nothing.
        // Only the full set installs.
        assertNull(install("ENABLED" to false, "PRODUCT_ID" to product, "PURCHASE_URL" to "https://velmerio.online/buy"))
        assertNull(install("ENABLED" to true, "PURCHASE_URL" to "https://velmerio.online/buy"))
        assertNull(install("ENABLED" to true, "PRODUCT_ID" to product, "PURCHASE_URL" to " "))
        assertEquals(product, install("ENABLED" to true, "PRODUCT_ID" to product, "PURCHASE_URL" to "https://velmerio.online/buy")?.productId)
    }

    @Test
    fun initProviderWrapsABareBase64KeyAndUnescapesAPemOne() {
        val base = arrayOf("ENABLED" to true, "PRODUCT_ID" to product, "PURCHASE_URL" to "https://velmerio.online/buy")
        // A bare base64 key is wrapped in the PEM header and footer lines.
        assertEquals(
            "-----BEGIN PUBLIC KEY-----\nMFkw\n-----END PUBLIC KEY-----",
            install(*base, "LEASE_PUBLIC_KEY" to "MFkw")?.leasePublicKeyPem
        )
        // A PEM key written with escaped \n sequences gets real line breaks.
        assertEquals(
            "-----BEGIN PUBLIC KEY-----\nMFkw\n-----END PUBLIC KEY-----",
            install(*base, "LEASE_PUBLIC_KEY" to "-----BEGIN PUBLIC KEY-----\\nMFkw\\n-----END PUBLIC KEY-----")?.leasePublicKeyPem
        )
    }
}
