/*
 * The screen the runtime opens when the demo has run out or the licence is revoked. It says which,
 * opens the purchase page, and activates a licence key through the coordinator off the main
 * thread; a failure's message is shown on the screen. Back sends the task away instead of
 * returning to the app.
 */
package online.talvero.readyapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class DemoExpiredActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.MobileNodeReadyAppTheme)
        super.onCreate(savedInstanceState)
        val ru = resources.configuration.locales[0].language == "ru"
        val revoked = intent.getStringExtra("online.talvero.readyapp.STATE") == ReadyAppState.LICENSE_REVOKED.name
        val padding = (24 * resources.displayMetrics.density).toInt()
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        layout.addView(TextView(this).apply {
            textSize = 20f
            text = when {
                revoked && ru -> "Лицензия отозвана."
                revoked -> "The license has been revoked."
                ru -> "Демо-период закончился."
                else -> "The demo period has ended."
            }
        })
        layout.addView(Button(this).apply {
            text = if (ru) "Купить лицензию" else "Buy a license"
            setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ReadyAppRuntime.coordinator.config.purchaseUrl)))
            }
        })
        val key = EditText(this).apply {
            hint = if (ru) "Лицензионный ключ" else "License key"
            isSingleLine = true
        }
        layout.addView(key)
        val activate = Button(this).apply { text = if (ru) "Активировать" else "Activate" }
        layout.addView(activate)
        val status = TextView(this)
        layout.addView(status)
        activate.setOnClickListener {
            val licenseKey = key.text.toString()
            activate.isEnabled = false
            Thread {
                val result = runCatching { ReadyAppRuntime.coordinator.activate(licenseKey) }
                runOnUiThread {
                    activate.isEnabled = true
                    result.onSuccess {
                        ReadyAppRuntime.update(it)
                        finish()
                    }.onFailure { status.text = it.message }
                }
            }.start()
        }
        setContentView(layout)
    }

    @Deprecated("Back must not return to the locked app.")
    override fun onBackPressed() {
        moveTaskToBack(true)
    }
}
