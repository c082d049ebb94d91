/*
 * A process-wide singleton that links the activity lifecycle to the demo gate and shows the demo
 * state in the UI. It counts started activities to tell when the app enters or leaves the
 * foreground. At the first start and the last stop it calls onForeground and onBackground. While
 * foregrounded it takes a checkpoint every 30 seconds on the main thread. Every snapshot goes
 * through consume, which refreshes the badge, opens the expiry screen once per expiry, and shows a
 * toast when the warning minute changes. DemoExpiredActivity is left out of counting and badging,
 * so its visibility does not count as foreground time.
 */
package online.talvero.readyapp

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference

object ReadyAppRuntime : Application.ActivityLifecycleCallbacks {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var application: Application
    /**
     * Number of started activities other than the expiry screen; zero means the app is in the
     * background.
     */
    private var started = 0
    /**
     * Stops the expiry screen from relaunching on every checkpoint; it is reset when a licensed
     * snapshot arrives.
     */
    private var expiryShown = false
    /**
     * The last warning value shown, so each distinct warning is toasted once instead of every 30
     * seconds.
     */
    private var lastWarning: Int? = null
    private const val BADGE_TAG = "online.talvero.readyapp.demo.badge"
    /**
     * A weak reference, so a resumed activity is not kept alive after it goes away.
     */
    private var resumedActivity: WeakReference<Activity?> = WeakReference(null)
    lateinit var coordinator: ReadyAppCoordinator
        private set

    fun install(app: Application, config: ReadyAppConfig) {
        // Later install calls are ignored, which keeps the first config and a single callback
        // registration.
        if (::application.isInitialized) return
        application = app
        coordinator = ReadyAppCoordinator(app, config)
        coordinator.restoreLocalState()
        app.registerActivityLifecycleCallbacks(this)
        // Starts the checkpoint loop, which reschedules itself indefinitely and only queries the
        // gate while started is positive.
        handler.post(checkpoint)
    }

    fun update(snapshot: ReadyAppSnapshot) = consume(snapshot)

    private fun consume(snapshot: ReadyAppSnapshot) {
        resumedActivity.get()?.let { updateBadge(it, snapshot) }
        if (snapshot.state == ReadyAppState.LICENSED) {
            expiryShown = false
            return
        }
        if (snapshot.state in setOf(ReadyAppState.DEMO_EXPIRED, ReadyAppState.LICENSE_REVOKED) && !expiryShown) {
            expiryShown = true
            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP reuses
            // an existing instance in the task.
            application.startActivity(
                Intent(application, DemoExpiredActivity::class.java)
                    .putExtra("online.talvero.readyapp.STATE", snapshot.state.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } else if (snapshot.state == ReadyAppState.DEMO && snapshot.warningMinutes != null &&
            snapshot.warningMinutes != lastWarning
        ) {
            lastWarning = snapshot.warningMinutes
            // Only the first locale's language decides between Russian and English text.
            val ru = application.resources.configuration.locales[0].language == "ru"
            Toast.makeText(
                application,
                if (ru) "MobileNode Demo: осталось не более ${snapshot.warningMinutes} мин."
                else "MobileNode Demo: no more than ${snapshot.warningMinutes} min remaining.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private val checkpoint = object : Runnable {
        override fun run() {
            if (started > 0) consume(coordinator.gate.checkpoint())
            handler.postDelayed(this, 30_000L)
        }
    }

    private fun updateBadge(activity: Activity, snapshot: ReadyAppSnapshot) {
        if (activity is DemoExpiredActivity) return
        // The badge is added directly to the decor view and found by tag, so each window gets only
        // one.
        val root = activity.window?.decorView as? ViewGroup ?: return
        var badge = root.findViewWithTag<TextView>(BADGE_TAG)
        // Any state other than DEMO removes the badge.
        if (snapshot.state != ReadyAppState.DEMO) {
            badge?.let { root.removeView(it) }
            return
        }
        if (badge == null) {
            badge = TextView(activity).apply {
                tag = BADGE_TAG
                textSize = 12f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                elevation = 12f * resources.displayMetrics.density
                setPadding(
                    (10 * resources.displayMetrics.density).toInt(),
                    (6 * resources.displayMetrics.density).toInt(),
                    (10 * resources.displayMetrics.density).toInt(),
                    (6 * resources.displayMetrics.density).toInt()
                )
                background = GradientDrawable().apply {
                    setColor(Color.rgb(15, 23, 42)); cornerRadius = 18f * resources.displayMetrics.density
                    setStroke((1 * resources.displayMetrics.density).toInt().coerceAtLeast(1), Color.rgb(52, 211, 153))
                }
                setOnClickListener {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(coordinator.config.purchaseUrl)))
                }
            }
            root.addView(
                badge,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.END
                ).apply {
                    val margin = (12 * activity.resources.displayMetrics.density).toInt()
                    // The top margin is three times the side margin, e.g. 36dp against 12dp.
                    setMargins(margin, margin * 3, margin, margin)
                }
            )
        }
        // Shown rounded down to whole minutes; e.g. 5,430,000 ms gives 90 minutes, displayed as 1h
        // 30m.
        val minutes = (snapshot.remainingMillis / 60_000L).coerceAtLeast(0L)
        val hours = minutes / 60L
        val rest = minutes % 60L
        val ru = activity.resources.configuration.locales[0].language == "ru"
        badge.text = if (ru) "MobileNode Demo · осталось ${hours} ч ${rest} мин"
        else "MobileNode Demo · ${hours}h ${rest}m left"
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is DemoExpiredActivity) return
        // Only the first start from zero begins a session, so activities opened on top do not
        // restart timing.
        if (started++ == 0) consume(coordinator.gate.onForeground())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    /**
     * Refreshes the badge on every resume, so a newly shown activity gets it without waiting for a
     * checkpoint.
     */
    override fun onActivityResumed(activity: Activity) { if (activity !is DemoExpiredActivity) { resumedActivity = WeakReference(activity); updateBadge(activity, coordinator.gate.snapshot()) } }
    /**
     * Clears only when the paused activity is the tracked one, so a late pause from another
     * activity keeps the reference.
     */
    override fun onActivityPaused(activity: Activity) { if (resumedActivity.get() === activity) resumedActivity.clear() }
    override fun onActivityStopped(activity: Activity) {
        if (activity is DemoExpiredActivity) return
        // The started > 0 check keeps the counter from going negative on a stop with no matching
        // start.
        if (started > 0 && --started == 0) consume(coordinator.gate.onBackground())
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
