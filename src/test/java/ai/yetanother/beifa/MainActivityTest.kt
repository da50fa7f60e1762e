/*
 * Checks MainActivity's startup behavior: the WebView update prompt, chosen by the version string
 * handed to AppHarness, the store link it opens, and a full-screen window whose system bars return
 * to hidden on focus and resume. Each test starts its own harness through start, and tearDown ends
 * it.
 */
package ai.yetanother.beifa

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class MainActivityTest {
    /**
     * Null until start runs, so tearDown has nothing to end if a test fails before then.
     */
    private var app: AppHarness? = null

    @After
    fun tearDown() {
        app?.controller?.pause()?.stop()?.destroy()
    }

    private fun start(webViewVersion: String): MainActivity {
        // Clears dialogs from earlier tests, so the latest-dialog lookup and the shown count refer
        // to this start only.
        ShadowDialog.reset()
        return AppHarness(webViewVersion).also { app = it }.activity.also {
            // Runs work the activity posted while starting, such as showing the prompt.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun prompt(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun promptsForAnOldWebViewAndOpensItsStorePage() {
        // Major version 89 is below 90, the version the prompt message names, so the prompt
        // appears.
        val activity = start("89.0.4389.105")
        val dialog = prompt()!!
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.webview_update_prompt_title), shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.webview_update_prompt_message, 90), shadowOf(dialog).message)
        assertEquals(activity.getString(R.string.webview_update_prompt_update), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(activity.getString(R.string.webview_update_prompt_ignore), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With a store app available, the positive button opens the WebView package's market page.
        assertEquals("market://details?id=com.google.android.webview", shadowOf(activity).nextStartedActivity.dataString)
        activity.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Regaining focus hides the bars but does not show the prompt a second time; only one
        // dialog was ever shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun fallsBackToTheStoreWebPageWithoutAStoreApp() {
        val activity = start("89.0")
        val webPage = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"))
        // Makes startActivity fail for intents that nothing resolves, so the market link fails and
        // only the registered browser page can open.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(webPage, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        prompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(webPage.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun promptsForAnUnknownVersionAndIgnoreClosesIt() {
        // A version with no numeric major part counts as outdated and prompts as well.
        start("dev-build")
        val dialog = prompt()!!
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noPromptFromVersion90() {
        // Version 90 itself needs no prompt.
        start("90.0.4430.91")
        assertNull(prompt())
    }

    @Test
    fun runsFullScreenWithSystemBarsHidden() {
        val activity = start("120.0")
        val window = activity.window
        // Content extends into short-edge display cutouts.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.systemBarsBehavior)
        val barsShown = {
            val shown = window.decorView.rootWindowInsets
            shown.isVisible(WindowInsets.Type.statusBars()) || shown.isVisible(WindowInsets.Type.navigationBars())
        }
        // Bars start hidden; a swipe would show them only transiently.
        assertFalse(barsShown())
        insets.show(WindowInsetsCompat.Type.systemBars())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(barsShown())
        // Regaining focus hides the bars again.
        activity.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(barsShown())
        insets.show(WindowInsetsCompat.Type.systemBars())
        // Pausing and resuming also hides bars that were shown in between.
        app!!.controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(barsShown())
    }
}
