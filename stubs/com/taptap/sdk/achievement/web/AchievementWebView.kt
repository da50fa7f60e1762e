// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.achievement.web

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

interface WebViewJsbResultCallback {
  fun onResult(result: String)
}

interface WebViewJsbHandler {
  fun handleData(data: Any?, callback: WebViewJsbResultCallback?)
}

/**
 * The page calls a registered handler through window.TapAchievementJsb.callHandler(name, data,
 * callbackId); the handler's answer comes back as window.onTapAchievementJsbResult(callbackId,
 * result).
 */
class AchievementWebView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : WebView(context, attrs) {
  private val handlers = ConcurrentHashMap<String, WebViewJsbHandler>()

  init {
    addJavascriptInterface(PageBridge(), "TapAchievementJsb")
  }

  fun registerHandler(name: String, handler: WebViewJsbHandler) {
    handlers[name] = handler
  }

  inner class PageBridge {
    @JavascriptInterface
    fun callHandler(name: String, data: String?, callbackId: String) {
      val handler = handlers[name] ?: return
      handler.handleData(data, object : WebViewJsbResultCallback {
        override fun onResult(result: String) {
          val script = "window.onTapAchievementJsbResult(${JSONObject.quote(callbackId)}, ${JSONObject.quote(result)})"
          post { evaluateJavascript(script, null) }
        }
      })
    }
  }
}
