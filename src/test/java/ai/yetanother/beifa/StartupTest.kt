/*
 * Checks that a normal start registers the Beifa plugin, brings up the local server and answers a
 * plugin call through the bridge.
 */
package ai.yetanother.beifa

import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class StartupTest {
    private val app = AppHarness()

    @After
    fun tearDown() {
        app.controller.pause().stop().destroy()
    }

    @Test
    fun startsBridgeWithPluginAndLocalServer() {
        assertNotNull(app.activity.bridge.getPlugin("Beifa"))
        val connection = URL("http://127.0.0.1:45285/missing/a.txt").openConnection() as HttpURLConnection
        // A request for an unknown pack gets 404, which shows the server is listening.
        assertEquals(404, connection.responseCode)
        // A missing file resolves with exists false instead of being rejected.
        val answer = app.call("fileExists", org.json.JSONObject().put("filePath", "/nonexistent"))
        assertEquals(false, answer.getJSONObject("data").getBoolean("exists"))
    }
}
