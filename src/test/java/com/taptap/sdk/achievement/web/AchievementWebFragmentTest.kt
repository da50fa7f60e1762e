/*
 * Shows the achievement web dialog over a harness-started MainActivity and checks what the page
 * gets. That covers the address from the taptap.achievement.url property with an orientation
 * parameter, the WebView settings, and the common parameters answered through the
 * TapAchievementJsb interface, with or without a logged-in account. It also checks the close
 * control's margins per orientation and the module's logger and HTTP client helpers. System
 * properties and the login are reset after each test.
 */
package com.taptap.sdk.achievement.web

import ai.yetanother.beifa.AppHarness
import ai.yetanother.beifa.RecordingWebViewShadow
import android.content.res.Configuration
import android.os.Looper
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.AchievementTrackerLoggerHelper
import com.taptap.sdk.achievement.internal.TapAchievementApiNetApi
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The test does the SDK's part: it inits the SDK and shows the dialog from a started MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class], qualifiers = "xhdpi")
class AchievementWebFragmentTest {
    private val app = AppHarness()

    @After
    fun tearDown() {
        // The page address and client host are read from these properties, so clearing them keeps
        // one test's values out of the next.
        System.clearProperty("taptap.achievement.url")
        System.clearProperty("taptap.achievement.host")
        // Logs out so an account from one test does not carry into the next.
        TapTapLogin.logout()
        app.controller.pause().stop().destroy()
    }

    private fun show(): AchievementWebFragment {
        // Inits the SDK with the client id and token that the common parameters later report.
        TapTapSdk.init(app.activity, TapTapSdkOptions("client-id", "client-token", 0), TapTapEventOptions.builder().build())
        val fragment = AchievementWebFragment()
        fragment.show(app.activity.fragmentManager, "achievements")
        // Commits the show at once so the fragment's view exists before the looper idles.
        app.activity.fragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
        return fragment
    }

    private fun AchievementWebFragment.webView() = view!!.requireViewById<AchievementWebView>(R.id.achv_web_webview)

    /** Calls getCommonParams as the page does and gives the JSON it gets back. */
    private fun commonParams(webView: AchievementWebView): JSONObject {
        // The page reaches native code through this interface; callHandler takes a handler name,
        // arguments and a call id.
        val page = shadowOf(webView).getJavascriptInterface("TapAchievementJsb") as AchievementWebView.PageBridge
        page.callHandler("getCommonParams", null, "call-1")
        shadowOf(Looper.getMainLooper()).idle()
        // Answers come back as window.onTapAchievementJsbResult(id, json); wrapping the arguments
        // in brackets parses them as a JSON array whose second item is the JSON text.
        val script = RecordingWebViewShadow.scripts.last { it.startsWith("window.onTapAchievementJsbResult(") }
        val arguments = JSONArray("[" + script.substringAfter("(").removeSuffix(")") + "]")
        assertEquals("call-1", arguments.getString(0))
        return JSONObject(arguments.getString(1))
    }

    @Test
    fun loadsThePageAndAnswersCommonParamsUntilClosed() {
        System.setProperty("taptap.achievement.url", "https://achievements.test/page?lang=en")
        val token = AccessToken("kid-1", "hmac-sha-1", "mac-key", "public_profile", "mac")
        // Queues the account that the next login will return, so the plugin's taptapLogin call
        // below logs it in.
        TapTapLogin.answerNextLogin(TapTapAccount(token, token, "Ada", "avatar.png", "open-1", "union-1"))
        app.call("taptapLogin", JSONObject().put("scopes", JSONArray()))
        // Runs the login answer posted to the main looper before the dialog is shown.
        app.advance(Duration.ZERO)

        val fragment = show()
        val webView = fragment.webView()
        // The orientation is appended with "&" because the address already has a query.
        assertEquals("https://achievements.test/page?lang=en&layoutOrientation=portrait", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowFileAccess)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        val params = commonParams(webView)
        assertEquals(PlatformXUA.getTrackUA(), params.getString("User-Agent"))
        assertEquals("TapAchievement", params.getString("X-Tap-SDK-Module"))
        assertEquals("4.10.1", params.getString("X-Tap-SDK-Module-Version"))
        assertEquals("client-id", params.getString("clientId"))
        assertEquals("client-token", params.getString("clientToken"))
        // The access token arrives as JSON text inside the parameters.
        assertEquals("mac-key", JSONObject(params.getString("accessToken")).getString("macKey"))
        assertEquals(TapIdentifierUtil.getDeviceId(app.activity), params.getString("X-Tap-Device-Id"))

        fragment.view!!.requireViewById<ImageView>(R.id.achv_web_close).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fragment.isAdded)
    }

    @Test
    fun withoutAccountOrPageAddress() {
        val fragment = show()
        // With no address property set, nothing is loaded.
        assertNull(shadowOf(fragment.webView()).lastLoadedUrl)
        // Without an account, the access token field holds an error object.
        val accessToken = JSONObject(commonParams(fragment.webView()).getString("accessToken"))
        assertEquals("failed", accessToken.getString("err"))
        assertEquals("empty access token", accessToken.getString("msg"))
    }

    @Test
    fun movesTheCloseControlWithTheOrientation() {
        val fragment = show()
        val close = fragment.view!!.requireViewById<ImageView>(R.id.achv_web_close)
        fragment.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        var margins = close.layoutParams as FrameLayout.LayoutParams
        // Margins are in pixels; at xhdpi, two pixels per dp, 40 and 80 are 20dp and 40dp, and 32
        // is 16dp in portrait.
        assertEquals(listOf(40, 80), listOf(margins.topMargin, margins.rightMargin))
        fragment.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        margins = close.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(32, 32), listOf(margins.topMargin, margins.rightMargin))
    }

    @Test
    fun sdkHelpersBuildTheModulesLoggerAndClient() {
        // Each invocation gives a distinct logger object.
        assertNotSame(AchievementTrackerLoggerHelper(), AchievementTrackerLoggerHelper())
        // The client's domain comes from this property.
        System.setProperty("taptap.achievement.host", "http://localhost:8080")
        val client = TapAchievementApiNetApi()
        assertEquals(listOf("TapAchievement", "4.10.1"), listOf(client.module, client.moduleVersion))
        assertTrue(client.authorization)
        assertEquals(listOf(10000L, 5000L, 5000L), listOf(client.connectTimeoutMillis, client.writeTimeoutMillis, client.readTimeoutMillis))
        assertEquals("http://localhost:8080", client.domain)
    }
}
