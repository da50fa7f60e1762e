/*
 * Shows a full-screen dialog with a web view that loads the achievement page and answers the
 * page's "getCommonParams" bridge call with request headers, client credentials, the signed-in
 * account's token and a device id. Once the view exists, onViewCreated finds the web view, loads
 * the page with the current orientation in the query, applies the settings, registers the bridge
 * handler and wires the close icon. onStart then sizes the window, and orientation changes only
 * move the close icon.
 */
package com.taptap.sdk.achievement.web

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DialogFragment
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView

import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.AccessToken
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject

internal class AchievementWebFragment : DialogFragment() {
  private var webView: AchievementWebView? = null
  private var closeIcon: ImageView? = null

  private val loginService by ServiceManagerComponent.inject<LoginService>()

  private val initializerService by ServiceManagerComponent.inject<InitializerService>()

  override fun onCreateView(
    inflater: LayoutInflater?,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View? {
    // With a null inflater this returns null, so onViewCreated receives a null view and every
    // later step does nothing.
    return inflater?.inflate(R.layout.fragment_achievement_web, container, false)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return super.onCreateDialog(savedInstanceState).apply {
      // requestWindowFeature has to run before the dialog's content is set, so the title bar is
      // removed here while the dialog is being built.
      requestWindowFeature(Window.FEATURE_NO_TITLE)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onViewCreated(
    view: View?,
    savedInstanceState: Bundle?,
  ) {
    webView = view?.findViewById(R.id.achv_web_webview)
    initWebView()
    // Both steps use the field set just above; if the layout has no such web view, neither one
    // does anything.
    initJsb()

    view?.findViewById<ImageView>(R.id.achv_web_close)?.let {
      closeIcon = it
      it.setOnClickListener {
        // Dismissing while allowing state loss avoids the exception a plain dismiss raises once
        // the host's state has been saved.
        dismissAllowingStateLoss()
      }
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initWebView() {
    // When no URL is returned, nothing is loaded, but the settings below are still applied. Any
    // orientation other than portrait, including an undefined one, is sent as "landscape".
    initializerService.getAchievementUrl("webview")?.let {
      val launchUri =
        Uri
          .parse(it)
          .buildUpon()
          .appendQueryParameter(
            "layoutOrientation",
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
              "portrait"
            } else {
              "landscape"
            },
          ).build()
      webView?.loadUrl(launchUri.toString())
    }

    webView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    webView?.settings?.let {
      it.domStorageEnabled = true
      it.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

      it.useWideViewPort = true
      // Together with the next two lines, this stops page scripts from reading local files.
      it.allowUniversalAccessFromFileURLs = false
      it.allowFileAccessFromFileURLs = false
      it.allowFileAccess = false

      it.cacheMode = WebSettings.LOAD_DEFAULT
      it.javaScriptEnabled = true
      it.loadWithOverviewMode = true
      it.setSupportMultipleWindows(false)
      it.javaScriptCanOpenWindowsAutomatically = true

      it.setSupportZoom(true)
      it.builtInZoomControls = true
      it.displayZoomControls = false

      // Third-party cookies are accepted only for this web view.
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initJsb() {
    // Hands the page the request headers and credentials it needs to call the service
    webView?.registerHandler(
      "getCommonParams",
      object : WebViewJsbHandler {
        override fun handleData(
          data: Any?,
          callback: (WebViewJsbResultCallback)?,
        ) {
          val result = JSONObject()
          result.put("User-Agent", PlatformXUA.getTrackUA())
          result.put("X-Tap-Platform", "Android")
          result.put("X-Tap-SDK-Module", "TapAchievement")
          result.put(
            "X-Tap-SDK-Module-Version",
            "4.10.1",
          )
          result.put("X-Tap-SDK-Artifact", "Android")
          result.put("clientId", TapAchievementInternal.clientId)
          result.put("clientToken", TapAchievementInternal.clientToken)
          // This value is always a string: either the token encoded as JSON, or, with no account
          // or token, {"err":"failed","msg":"empty access token"}. The page has to parse it and
          // check which shape it received.
          result.put(
            "accessToken",
            loginService.currentTapAccount?.sdkToken?.let {
              Json.encodeToString<AccessToken>(it)
            } ?: errResponse2Json("failed", "empty access token"),
          )

          // A missing device id is sent as an empty string, so the key is always present.
          result.put(
            "X-Tap-Device-Id",
            TapIdentifierUtil.getDeviceId(
              TapTapKit.context,
            ) ?: "",
          )

          // Only the key names are logged, which keeps the credentials out of the log.
          logInfo("jsb getCommonParams: result keys=${result.names()}")
          // With no callback, the built result is dropped.
          callback?.onResult(result.toString())
        }
      },
    )
  }

  @Deprecated("Deprecated in Java")
  override fun onStart() {
    super.onStart()
    dialog?.window?.let { window ->
      val params = window.attributes
      window.setBackgroundDrawableResource(android.R.color.transparent)
      window.setFlags(
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
      )
      params.width = WindowManager.LayoutParams.MATCH_PARENT
      params.height = WindowManager.LayoutParams.MATCH_PARENT
      // The attributes object is a copy, so it has to be assigned back before the new size takes
      // effect.
      window.attributes = params
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // Landscape uses 20 dp top and 40 dp right margins; portrait and undefined orientations use 16
    // dp for both.
    when (newConfig.orientation) {
      Configuration.ORIENTATION_LANDSCAPE -> {
        closeIcon?.let {
          val params = it.layoutParams as? FrameLayout.LayoutParams
          params?.topMargin = toPx(20f)
          params?.rightMargin = toPx(40f)
          it.layoutParams = params
        }
      }

      else -> {
        closeIcon?.let {
          val params = it.layoutParams as? FrameLayout.LayoutParams
          params?.topMargin = toPx(16f)
          params?.rightMargin = toPx(16f)
          it.layoutParams = params
        }
      }
    }
  }

  private fun errResponse2Json(
    error: String,
    message: String,
  ): String =
    try {
      JSONObject().apply {
        put("err", error)
        put("msg", message)
      }.toString()
    } catch (e: Exception) {
      // If building the error object fails, an empty JSON object is sent as the token instead.
      e.printStackTrace()
      "{}"
    }
}
