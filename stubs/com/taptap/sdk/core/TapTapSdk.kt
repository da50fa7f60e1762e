// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.core

import android.content.Context
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.api.service.SettingsInitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import org.json.JSONObject

object TapTapSdk {
  @Volatile
  internal var sdkOptions: TapTapSdkOptions? = null
  @Volatile
  internal var eventOptions: TapTapEventOptions? = null

  /**
   * Keeps the options and the application context, and registers the services that the modules
   * hand out. The module options change nothing here.
   */
  fun init(
    context: Context,
    sdkOptions: TapTapSdkOptions,
    eventOptions: TapTapEventOptions,
    vararg moduleOptions: Any,
  ) {
    TapTapKit.context = context.applicationContext
    this.sdkOptions = sdkOptions
    this.eventOptions = eventOptions
    ServiceManagerComponent.register(LoginService::class.java, TapTapLogin.service)
    ServiceManagerComponent.register(InitializerService::class.java, SettingsInitializerService)
  }
}

class TapTapSdkOptions(
  val clientId: String,
  val clientToken: String,
  val region: Int,
  val preferredLanguage: TapTapLanguage = TapTapLanguage.AUTO,
) {
  var gameVersion: String? = null
  var enableLog: Boolean = false
  var screenOrientation: Int = 0
}

enum class TapTapLanguage { AUTO, ZH_HANS, ZH_HANT, EN, JA, KO }

class TapTapEventOptions private constructor(builder: Builder) {
  val channel = builder.channel
  val autoIAPEventEnabled = builder.autoIAPEventEnabled
  val overrideBuiltInParameters = builder.overrideBuiltInParameters
  val properties = builder.properties
  val oaidCert = builder.oaidCert
  val disableReflectionOAID = builder.disableReflectionOAID
  val disableAutoLogDeviceLogin = builder.disableAutoLogDeviceLogin

  class Builder {
    internal var channel: String? = null
    internal var autoIAPEventEnabled = true
    internal var overrideBuiltInParameters = false
    internal var properties: JSONObject? = null
    internal var oaidCert: String? = null
    internal var disableReflectionOAID = false
    internal var disableAutoLogDeviceLogin = false

    fun channel(value: String) = apply { channel = value }
    fun autoIAPEventEnabled(value: Boolean) = apply { autoIAPEventEnabled = value }
    fun overrideBuiltInParameters(value: Boolean) = apply { overrideBuiltInParameters = value }
    fun properties(value: JSONObject) = apply { properties = value }
    fun setOaidCert(value: String) = apply { oaidCert = value }
    fun disableReflectionOAID(value: Boolean) = apply { disableReflectionOAID = value }
    fun disableAutoLogDeviceLogin(value: Boolean) = apply { disableAutoLogDeviceLogin = value }
    fun build() = TapTapEventOptions(this)
  }

  companion object {
    fun builder() = Builder()
  }
}
