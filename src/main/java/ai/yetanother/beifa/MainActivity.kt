/*
 * Hosts the Capacitor bridge in a full-screen, immersive window and runs a local HTTP server over
 * a "packs" folder for the activity's lifetime. onCreate sets up the window, checks the system
 * WebView's major version and starts the server. Resume and regained focus hide the system bars
 * again, and pause and resume are passed on to the Beifa plugin. When the WebView is older than
 * the minimum or can't be identified, a dialog offers to open its store page, at most once per
 * activity instance. The server is cleaned up and stopped in onDestroy.
 */
package ai.yetanother.beifa

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.WebView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.getcapacitor.BridgeActivity
import com.valdanix.capacitor_plugin_beifa.BeifaPlugin
import java.io.File

class MainActivity : BridgeActivity() {
    /**
     * Set before the dialog is posted, so the prompt appears at most once per activity instance.
     */
    private var hasShownWebViewUpdatePrompt = false
    /**
     * Stays null if startup failed, so onDestroy has nothing to stop.
     */
    private var httpServer: LocalHttpServer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs first so the bridge is set up before the window is reconfigured.
        super.onCreate(savedInstanceState)
        configureFullscreenWindow()
        applyImmersiveMode()
        maybePromptForWebViewUpdate()
        startHttpServer()
    }

    override fun onPause() {
        super.onPause()
        notifyActivityStateChanged(false)
    }

    override fun onResume() {
        super.onResume()
        // Posted so immersive mode is applied after the resume has finished
        window.decorView.post {
            applyImmersiveMode()
        }
        notifyActivityStateChanged(true)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Posted for the same reason as in onResume, so the bars are hidden again whenever the
            // window regains focus.
            window.decorView.post {
                applyImmersiveMode()
            }
        }
    }

    private fun notifyActivityStateChanged(isActive: Boolean) {
        // Each step is null-safe: if the bridge isn't ready, or no plugin named "Beifa" is a
        // BeifaPlugin, the notification is dropped.
        val beifaPlugin = bridge?.getPlugin("Beifa")?.instance as? BeifaPlugin
        beifaPlugin?.notifyActivityStateChanged(isActive)
    }

    private fun maybePromptForWebViewUpdate() {
        if (hasShownWebViewUpdatePrompt) return

        val webViewPackage = getCurrentWebViewPackage()
        // Null when the package is unknown or its versionName has no numeric major part; a null
        // major counts as unsupported and leads to the prompt.
        val majorVersion = webViewPackage?.versionName?.let(::parseMajorVersion)
        if (majorVersion != null && majorVersion >= MIN_SUPPORTED_WEBVIEW_MAJOR_VERSION) {
            return
        }

        hasShownWebViewUpdatePrompt = true
        Log.w(
            TAG,
            "Unsupported WebView version: package=${webViewPackage?.packageName}, version=${webViewPackage?.versionName}"
        )

        // Posted so the dialog is built after the current onCreate pass has finished.
        window.decorView.post {
            showWebViewUpdatePrompt(
                packageName = webViewPackage?.packageName ?: DEFAULT_WEBVIEW_PACKAGE_NAME
            )
        }
    }

    /**
     * On API 26 and later the platform reports the active WebView provider; older releases fall
     * back to probing a fixed list of package names.
     */
    private fun getCurrentWebViewPackage(): PackageInfo? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage()
        }

        // Returns the first installed package in list order; a missing package just moves on to
        // the next name.
        for (packageName in LEGACY_WEBVIEW_PACKAGE_NAMES) {
            try {
                return packageManager.getPackageInfo(packageName, 0)
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }

        return null
    }

    private fun parseMajorVersion(versionName: String): Int? {
        // Takes the text before the first dot, so "119.0.6045" gives 119, "beta" gives null, and
        // ".5" leaves a blank major and gives null.
        val major = versionName.substringBefore('.')
        return if (major.isBlank()) null else major.toIntOrNull()
    }

    private fun showWebViewUpdatePrompt(packageName: String) {
        // The dialog is shown from a posted callback, by which time the activity may be finishing
        // or destroyed, and a dialog can't be attached to such a window.
        if (isFinishing || isDestroyed) return

        AlertDialog.Builder(this)
            .setTitle(R.string.webview_update_prompt_title)
            .setMessage(getString(R.string.webview_update_prompt_message, MIN_SUPPORTED_WEBVIEW_MAJOR_VERSION))
            .setPositiveButton(R.string.webview_update_prompt_update) { _, _ ->
                openWebViewUpdatePage(packageName)
            }
            .setNegativeButton(R.string.webview_update_prompt_ignore, null)
            .show()
    }

    private fun openWebViewUpdatePage(packageName: String) {
        // Tries a market: link first; if no app handles it, it falls back to the same listing as
        // an https page, and if that also fails it only logs.
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        try {
            startActivity(marketIntent)
            return
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No app store available for WebView update", e)
        }

        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        )
        try {
            startActivity(webIntent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No browser available for WebView update", e)
        }
    }

    private fun configureFullscreenWindow() {
        // Both bars are made transparent so content draws behind them.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        // Display-cutout mode exists only from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return

        val params = window.attributes
        params.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // The attributes are assigned back so the window applies the changed cutout mode.
        window.attributes = params
    }

    private fun applyImmersiveMode() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        // While the bars are hidden, a swipe shows them briefly instead of leaving immersive mode.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun startHttpServer() {
        try {
            // Uses app-specific external storage and falls back to internal storage when that
            // returns null; mkdirs makes sure the folder exists before the server is built.
            val packsDir = File(getExternalFilesDir(null) ?: filesDir, "packs")
            packsDir.mkdirs()
            httpServer = LocalHttpServer(packsDir, HTTP_SERVER_PORT).also {
                it.start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start HTTP server", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        httpServer?.let {
            // cleanup runs before stop on the running server.
            it.cleanup()
            it.stop()
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val DEFAULT_WEBVIEW_PACKAGE_NAME = "com.google.android.webview"
        /**
         * A major version below this, or one that can't be read, triggers the update prompt.
         */
        private const val MIN_SUPPORTED_WEBVIEW_MAJOR_VERSION = 90
        private const val HTTP_SERVER_PORT = 45285
        /**
         * The order sets which package is probed first on devices below API 26.
         */
        private val LEGACY_WEBVIEW_PACKAGE_NAMES = listOf(
            "com.google.android.webview",
            "com.android.webview",
            "com.google.android.apps.chrome",
            "com.android.chrome"
        )
    }
}
