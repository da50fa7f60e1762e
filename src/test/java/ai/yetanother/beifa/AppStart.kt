/*
 * Smoke run that starts the app through AppHarness and prints the activity state, the bridge class
 * and loaded page, the plugin instance, a request to the local pack server and one plugin answer,
 * then tears the activity down.
 */
package ai.yetanother.beifa

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The app's start in its host here: Robolectric launches MainActivity with the real Capacitor
 * bridge, and this prints what came up. Run with `mvn -q test -Dtest=AppStart`; the normal test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebViewShadow::class])
class AppStart {
    @Test
    fun start() {
        val app = AppHarness()
        val bridge = app.activity.bridge
        println("MainActivity: ${app.controller.get().lifecycle.currentState}")
        println("Bridge: ${bridge.javaClass.name}, page ${shadowOf(bridge.webView).lastLoadedUrl}")
        println("Plugin Beifa: ${bridge.getPlugin("Beifa")?.instance?.javaClass?.name}")
        // The local server listens on loopback port 45285 while the activity lives.
        val connection = URL("http://127.0.0.1:45285/example/index.html").openConnection() as HttpURLConnection
        println("Local server GET /example/index.html: ${connection.responseCode} ${connection.responseMessage}")
        println("Plugin call getPacksDirectory: ${app.call("getPacksDirectory").getJSONObject("data")}")
        // Destroying the activity also stops that server, as PackServerTest checks.
        app.controller.pause().stop().destroy()
    }
}
