/*
 * Drives the plugin's TapTap methods through AppHarness and checks both what the bridge returns
 * and what the SDK objects under stubs were left holding. A test reaches the plugin in one of
 * three ways: app.call for an immediate result, app.send then app.await for an answer that comes
 * later, or app.listen for events. It calls app.advance where the SDK answers through main-looper
 * posts or the plugin waits. The SDK objects keep state process-wide (current account, purchased
 * skus, next purchase outcome), so each test sets what it depends on.
 */
package com.valdanix.capacitor_plugin_beifa

import ai.yetanother.beifa.AppHarness
import ai.yetanother.beifa.RecordingWebViewShadow
import ai.yetanother.beifa.data
import ai.yetanother.beifa.errorMessage
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The plugin's TapTap jobs through the bridge, over the SDK stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class TapTapPluginTest {
    private val app = AppHarness()
    private val token = AccessToken("kid-1", "hmac-sha-1", "mac-key", "public_profile", "mac")
    /**
     * The same token serves as access and SDK token; name, openId and unionId come back as name,
     * openid and unionid in the plugin's account JSON.
     */
    private val account = TapTapAccount(token, token, "Ada", "avatar.png", "open-1", "union-1")

    @After
    fun tearDown() {
        app.controller.pause().stop().destroy()
        // TapTapLogin keeps the current account in an object field, so signing out stops one
        // test's sign-in reaching the next; TapTapLicense state is not reset here.
        TapTapLogin.logout()
    }

    /**
     * Region 0 counts as given: initRejectsBadOptions shows the plugin checks that region is
     * present, not that it is nonzero.
     */
    private fun options() = JSONObject()
        .put("clientId", "client-id")
        .put("clientToken", "client-token")
        .put("region", 0)
        .put("screenOrientation", 1)

    private fun init(options: JSONObject = options()) = app.call("initTapTapSdk", JSONObject().put("options", options))

    private fun login() = app.call("taptapLogin", JSONObject().put("scopes", JSONArray().put("public_profile")))

    /**
     * Sends without waiting and lets 300 ms pass so the store's posted answers can run, then
     * returns the first result for that call.
     */
    private fun purchase(): JSONObject {
        val callbackId = app.send("requestTapTapPurchaseDLC")
        app.advance(Duration.ofMillis(300))
        return app.await(callbackId).first()
    }

    @Test
    fun initSetsUpTheSdk() {
        // properties is a JSON string; the plugin parses it into eventOptions.properties, so level
        // comes back as the int 3.
        val options = options().put("preferredLanguage", "EN").put("gameVersion", "1.2").put("channel", "store")
            .put("properties", "{\"level\":3}")
        assertTrue(init(options).getBoolean("success"))
        assertEquals("client-id", TapAchievementInternal.clientId)
        assertEquals("client-token", TapAchievementInternal.clientToken)
        val sdkOptions = TapTapSdk.sdkOptions!!
        assertEquals(TapTapLanguage.EN, sdkOptions.preferredLanguage)
        assertEquals("1.2", sdkOptions.gameVersion)
        assertEquals(1, sdkOptions.screenOrientation)
        assertEquals("store", TapTapSdk.eventOptions!!.channel)
        assertEquals(3, TapTapSdk.eventOptions!!.properties!!.getInt("level"))
        assertTrue(init(options().apply { remove("screenOrientation") }).getBoolean("success"))
    }

    @Test
    fun initRejectsBadOptions() {
        // Each case drops or breaks one field of otherwise valid options; a missing clientId is
        // reported together with clientToken.
        assertEquals(
            "Missing required parameters: 'clientId' and 'clientToken' are required",
            init(options().apply { remove("clientId") }).errorMessage(),
        )
        assertEquals("Missing required parameter: 'region' is required", init(options().apply { remove("region") }).errorMessage())
        assertEquals("Invalid 'properties' parameter", init(options().put("properties", "{oops")).errorMessage())
        // Language names are matched as given: EN is accepted above, en is rejected.
        assertEquals("Invalid 'preferredLanguage' parameter", init(options().put("preferredLanguage", "en")).errorMessage())
    }

    @Test
    fun signInAnswersThroughEvents() {
        init()
        // Listeners are registered before any sign-in because the outcome arrives as an event
        // after the call itself has returned.
        val success = app.listen("taptapLoginSuccess")
        val error = app.listen("taptapLoginError")
        val cancel = app.listen("taptapLoginCancel")
        assertEquals("Missing 'scopes' parameter", app.call("taptapLogin").errorMessage())
        // With no answer set, TapTapLogin fails with ERROR_NO_SERVICE (503), yet the call
        // succeeds; the failure comes only through taptapLoginError.
        assertTrue(login().getBoolean("success"))
        val failure = app.await(error).first().data().getJSONObject("error")
        assertEquals(TapTapLogin.ERROR_NO_SERVICE, failure.getInt("code"))
        assertEquals("TapTap sign-in service is unavailable", failure.getString("message"))
        // A set answer serves one sign-in only; after it, sign-in falls back to failing.
        TapTapLogin.cancelNextLogin()
        login()
        app.await(cancel)
        TapTapLogin.answerNextLogin(account)
        login()
        val signedIn = app.await(success).first().data().getJSONObject("tapTapAccount")
        assertEquals("Ada", signedIn.getString("name"))
        assertEquals("kid-1", signedIn.getJSONObject("accessToken").getString("kid"))
        assertEquals("open-1", signedIn.getString("openid"))
    }

    @Test
    fun givesTheAccountUntilLogout() {
        assertTrue(app.call("getTapTapAccount").data().isNull("account"))
        TapTapLogin.answerNextLogin(account)
        login()
        // The sign-in answer is posted to the main looper; a zero advance lets it run so the
        // account becomes current.
        app.advance(Duration.ZERO)
        assertEquals("union-1", app.call("getTapTapAccount").data().getJSONObject("account").getString("unionid"))
        app.call("taptapLogout")
        assertTrue(app.call("getTapTapAccount").data().isNull("account"))
        // TapTapLogin makes this copy without an avatar current, yet the plugin is expected to
        // report no account for it.
        TapTapLogin.answerNextLogin(account.copy(avatar = null))
        login()
        app.advance(Duration.ZERO)
        assertTrue(app.call("getTapTapAccount").data().isNull("account"))
    }

    @Test
    fun unlocksAchievementsOnlyWhenSignedIn() {
        init()
        val achievement = JSONObject().put("achievementId", "first-win")
        // The unlock checks the account when its posted answer runs; tearDown's logout leaves
        // none, so this fails with 401.
        assertEquals("TapTap achievement failed (401): not signed in", app.call("unlockTapTapAchievement", achievement).errorMessage())
        TapTapLogin.answerNextLogin(account)
        login()
        // Both are sent before the posted answer for the first runs, so the second finds the same
        // achievementId still pending.
        val first = app.send("unlockTapTapAchievement", achievement)
        val second = app.send("unlockTapTapAchievement", achievement)
        assertEquals("TapTap achievement request is already in progress: first-win", app.await(second).first().errorMessage())
        assertTrue(app.await(first).first().getBoolean("success"))
        assertTrue(ShadowLog.getLogsForTag("TapOpenlog").any { it.msg.startsWith("TapAchievement 4.10.1 achievement_unlock") })
        assertEquals("Missing 'achievementId' parameter", app.call("unlockTapTapAchievement").errorMessage())
    }

    @Test
    fun purchasesDlcAsTheStoreAnswers() {
        init()
        // The purchased set outlives each test, so sku 512 is reset first; with the default
        // NOT_COMPLETED outcome the store answers status 0.
        TapTapLicense.setPurchased("512", false)
        assertEquals("TapTap DLC purchase was not completed", purchase().errorMessage())
        TapTapLicense.setPurchased("512", true)
        assertEquals("already_purchased", purchase().data().getString("status"))
        TapTapLicense.setPurchased("512", false)
        // COMPLETED adds 512 to the purchased set and answers status 1; the outcome then reverts
        // to NOT_COMPLETED.
        TapTapLicense.setNextPurchase(TapTapLicense.NextPurchase.COMPLETED)
        assertEquals("purchased", purchase().data().getString("status"))
    }

    @Test
    fun unansweredPurchaseEndsWhenTheActivityReturns() {
        init()
        TapTapLicense.setPurchased("512", false)
        // UNANSWERED makes the store take the purchase and never call back.
        TapTapLicense.setNextPurchase(TapTapLicense.NextPurchase.UNANSWERED)
        val pending = app.send("requestTapTapPurchaseDLC")
        app.advance(Duration.ofMillis(300))
        assertEquals("TapTap DLC purchase is already in progress", app.call("requestTapTapPurchaseDLC").errorMessage())
        app.advance(Duration.ofSeconds(5))
        assertTrue(app.received(pending).isEmpty())
        // Five seconds passed with no answer; pausing and resuming the activity is what ends the
        // wait, and after 600 ms it settles as not completed.
        app.controller.pause().resume()
        app.advance(Duration.ofMillis(600))
        assertEquals("TapTap DLC purchase was not completed", app.await(pending).first().errorMessage())
    }
}
