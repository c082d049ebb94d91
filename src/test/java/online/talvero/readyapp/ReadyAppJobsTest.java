/*
 * Drives the licensing runtime through the app's own screens, with the runtime set up as the app
 * starts. The tests check its config, the counting of demo time across restarts, the expiry screen
 * and the coordinator's calls. Idling the main looper for a span lets that much foreground time
 * pass. The expiry screen is found by reading the activities started on the application shadow.
 */
package online.talvero.readyapp;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import online.velmerio.app.AppScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the licensing/demo library, installed by the manifest's provider as the app starts. */
public class ReadyAppJobsTest extends AppScreen {
    private static final String PURCHASE_URL = "https://velmerio.online/buy";

    /**
     * Drains the application's queue of started activities and returns the first one aimed at
     * DemoExpiredActivity, or null. Intents it passes over are consumed, so a later call sees only
     * later starts.
     */
    private Intent expiryScreen() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (DemoExpiredActivity.class.getName().equals(next.getComponent().getClassName())) return next;
        return null;
    }

    /**
     * Idles the main looper for the given span, which runs every delayed task that falls due
     * within it.
     */
    private void foreground(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void theProviderInstallsTheRuntimeFromTheManifest() {
        ReadyAppConfig config = ReadyAppRuntime.INSTANCE.getCoordinator().getConfig();
        assertEquals("online.velmerio.app", config.getProductId());
        assertEquals(PURCHASE_URL, config.getPurchaseUrl());
        assertEquals("", config.getLeasePublicKeyPem());
        // With nothing used yet, the default 60-minute limit already reads 0h 59m.
        assertTrue(texts().contains("MobileNode Demo · 0h 59m left"));
    }

    @Test
    public void foregroundTimeIsCountedAcrossRestartsUntilTheExpiryScreenOpens() throws Exception {
        click("MobileNode Demo · 0h 59m left");
        // Clicking the demo label opens the purchase URL.
        assertEquals(PURCHASE_URL, shadowOf(screen).getNextStartedActivity().getDataString());
        // After 45.5 minutes, 14.5 minutes (870000 ms) are left. That is within 900000 but above
        // 300000, so DemoClock.warningMinutes gives 15 and the toast names 15 minutes.
        foreground(Duration.ofSeconds(45 * 60 + 30));
        assertEquals("MobileNode Demo: no more than 15 min remaining.", toast());
        // Stopping and relaunching must keep the time already used: the new screen shows 14m left
        // and no expiry screen has opened yet.
        app.pause().stop();
        screen = Phone.launch().get();
        assertTrue(texts().contains("MobileNode Demo · 0h 14m left"));
        assertNull(expiryScreen());
        // Another 15 minutes goes past the 60-minute limit, so the expiry screen is started with
        // the DEMO_EXPIRED state extra.
        foreground(Duration.ofMinutes(15));
        assertEquals("DEMO_EXPIRED", expiryScreen().getStringExtra("online.talvero.readyapp.STATE"));
    }

    @Test
    public void theExpiryScreenShowsTheRefusalAndKeepsTheAppLocked() throws Exception {
        // Running 61 minutes passes the limit. The expiry intent is then used to build the screen,
        // so its state extra chooses the wording.
        foreground(Duration.ofMinutes(61));
        screen = Robolectric.buildActivity(DemoExpiredActivity.class, expiryScreen()).setup().get();
        assertTrue(texts().contains("The demo period has ended."));
        click("Buy a license");
        assertEquals(PURCHASE_URL, shadowOf(screen).getNextStartedActivity().getDataString());
        type("License key", "VELM-0000-1111");
        click("Activate");
        // The coordinator's refusal message appears in the status line under the Activate button.
        assertTrue(texts().contains("This license key is not valid."));
        // Back sends the task to the background instead of finishing the screen.
        back();
        assertFalse(screen.isFinishing());
        // A relaunch still opens the expiry screen with the same state.
        screen = Phone.launch().get();
        assertEquals("DEMO_EXPIRED", expiryScreen().getStringExtra("online.talvero.readyapp.STATE"));
    }

    @Test
    public void theCoordinatorRestoresRefusesActivationRefreshesAndDeactivates() {
        ReadyAppCoordinator coordinator = ReadyAppRuntime.INSTANCE.getCoordinator();
        assertEquals(ReadyAppState.DEMO, coordinator.restoreLocalState().getState());
        // The rejected key surfaces as ReadyAppApiException carrying the server's error code and
        // HTTP status.
        ReadyAppApiException refused = assertThrows(ReadyAppApiException.class, () -> coordinator.activate("VELM-0000-1111", null));
        assertEquals("LICENSE_INVALID", refused.getCode());
        assertEquals(403, refused.getStatusCode());
        // With no activation stored, refresh leaves the state at DEMO.
        assertEquals(ReadyAppState.DEMO, coordinator.refresh().getState());
        // A malformed lease checked against the blank public key is refused.
        assertFalse(new ReadyAppLeaseVerifier(coordinator.getConfig()).verify("e30.AAAA", 0L));
        coordinator.deactivate();
        // After deactivate, the gate reports LICENSE_REVOKED.
        assertEquals(ReadyAppState.LICENSE_REVOKED, coordinator.getGate().snapshot().getState());
    }
}
