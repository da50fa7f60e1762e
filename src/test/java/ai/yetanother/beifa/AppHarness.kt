/*
 * Drives MainActivity's Capacitor bridge in tests. send posts a call, the recording shadow
 * captures every evaluated script, and received parses the fromNative scripts back into JSON
 * answers filtered by callback id. Answers posted to the main looper appear only after the looper
 * runs, so await idles it in a loop, and call chains send and await. The script list is static and
 * shared, so each harness clears it on creation and only one harness should run at a time.
 */
package ai.yetanother.beifa

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The data of a resolved call or event, as the page receives it. */
fun JSONObject.data(): JSONObject {
    // The assertion message is the whole answer, so a failure shows the error the plugin sent.
    assertTrue(toString(), getBoolean("success"))
    return getJSONObject("data")
}

/** The message of a rejected call. */
fun JSONObject.errorMessage(): String {
    // Fails with the whole answer as its message if the call actually succeeded.
    assertFalse(toString(), getBoolean("success"))
    return getJSONObject("error").getString("message")
}

/** Keeps every script that native code evaluates on a WebView, as the page would run them. */
@Implements(WebView::class)
class RecordingWebViewShadow : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Recording happens before the real evaluation, so the list keeps scripts in the order
        // native code issued them.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static and thread-safe because scripts can be evaluated off the test thread while tests
         * read the list; it persists across harnesses until cleared.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

/**
 * Starts MainActivity on Robolectric and talks to its Capacitor bridge the way the web page does:
 * messages in through the bridge's "androidBridge" interface, answers and events out as the
 * `window.Capacitor.fromNative(...)` scripts that the bridge evaluates.
 * Test classes that use it need `@Config(shadows = [RecordingWebViewShadow::class])`.
 */
class AppHarness(webViewVersion: String = "120.0.6099.43") {
    val controller: ActivityController<MainActivity>
    private val messageHandler: MessageHandler
    /**
     * Counter behind the ids cb1, cb2 and so on; each harness starts again at cb1, which works
     * because the script list is cleared too.
     */
    private var lastCallbackId = 0

    init {
        // Set before the activity is built, because MainActivity checks the WebView version while
        // it starts.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        RecordingWebViewShadow.scripts.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The bridge's JavaScript interface object, through which page messages enter native code.
        messageHandler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    }

    val activity: MainActivity get() = controller.get()

    /** Posts a call to the plugin "Beifa" and gives its callback id. */
    fun send(method: String, options: JSONObject = JSONObject()): String {
        val callbackId = "cb${++lastCallbackId}"
        val message = JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", "Beifa")
            .put("methodName", method)
            .put("options", options)
        messageHandler.postMessage(message.toString())
        // The bridge runs plugin calls in order on its own thread: once this marker has run there,
        // the call has been handled and what it posted to the main looper is queued.
        val handled = CountDownLatch(1)
        activity.bridge.execute { handled.countDown() }
        handled.await(10, TimeUnit.SECONDS)
        return callbackId
    }

    /** Subscribes to a plugin event as the page's addListener does; events arrive under the id. */
    fun listen(eventName: String): String = send("addListener", JSONObject().put("eventName", eventName))

    /** What the page has received so far for the callback id. */
    fun received(callbackId: String): List<JSONObject> =
        RecordingWebViewShadow.scripts
            .filter { it.startsWith(PREFIX) }
            .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }
            .filter { it.optString("callbackId") == callbackId }

    /** Runs the main looper until the callback id has received count answers. */
    fun await(callbackId: String, count: Int = 1): List<JSONObject> {
        // Ten-second wall-clock limit; the short sleep below lets background work progress between
        // idles.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val answers = received(callbackId)
            // Returns every answer collected so far, which can be more than count, for example on
            // an event id that keeps receiving.
            if (answers.size >= count) return answers
            if (System.currentTimeMillis() > deadline) fail("$callbackId got ${answers.size} of $count answers")
            Thread.sleep(5)
        }
    }

    /** Calls a plugin method and gives its single answer. */
    fun call(method: String, options: JSONObject = JSONObject()): JSONObject = await(send(method, options)).first()

    /** Runs the main looper's tasks due within the time. */
    fun advance(time: Duration) {
        // Moves the looper clock forward so delayed posts due within the time run; Duration.ZERO
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(time)
    }

    companion object {
        /**
         * received strips this prefix and the trailing ")", so the remaining argument parses as
         * one JSON object.
         */
        private const val PREFIX = "window.Capacitor.fromNative("
    }
}
