/*
 * Validates the arguments of Capacitor plugin calls and forwards them to a Beifa instance,
 * rejecting a call at the first missing or malformed argument. Direct results go back through
 * call.resolve. TapTap login outcomes, hash progress and activity state changes are pushed to
 * JavaScript as listener events through notifyListeners. The plugin is its own
 * HashProgressListener and TapTapCallback and passes itself into Beifa, which is built on first
 * use. File hashing runs as an IO coroutine in pluginScope, and handleOnDestroy cancels that scope
 * before it shuts Beifa down.
 */
package com.valdanix.capacitor_plugin_beifa

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapLanguage
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

@CapacitorPlugin(name = "Beifa")
class BeifaPlugin : Plugin(), HashProgressListener, TapTapCallback<TapTapAccount> {
    /**
     * Built on first access rather than at plugin construction, so every plugin method and
     * handleOnDestroy reach the same single instance.
     */
    private val implementation by lazy {
        // The same plugin object is passed for all three constructor arguments, as it is at once
        // the Capacitor Plugin, the HashProgressListener and the TapTapCallback<TapTapAccount>.
        Beifa(this, this, this)
    }

    // 协程作用域，用于异步操作
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * 发送哈希进度事件
     *
     * @param data 进度数据
     */
    override fun notifyHashProgress(data: JSObject) {
        // JavaScript subscribers to "hashProgress" receive the data object exactly as Beifa built
        // it.
        notifyListeners("hashProgress", data)
    }

    /**
     * 处理应用前后台状态变化
     */
    fun notifyActivityStateChanged(isActive: Boolean) {
        // 通知核心实现层
        implementation.handleActivityStateChanged(isActive)

        // 触发Capacitor事件
        val data = JSObject()
        // The event payload looks like {"isActive": true} when the app comes to the foreground.
        data.put("isActive", isActive)
        // Fired after Beifa has handled the change, so Beifa's state is updated before JavaScript
        // hears of it.
        notifyListeners("activityStateChanged", data)
    }

    /**
     * 设置屏幕休眠
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun setScreenSleepDisabled(call: PluginCall) {
        // Null when the argument is absent or not a boolean, and both cases lead to the reject
        // below.
        val disabled = call.getBoolean("disabled")

        if (disabled != null) {
            // Window flags are changed on the UI thread, and resolving inside the block means
            // JavaScript sees success only after the flag is applied.
            activity.runOnUiThread {
                if (disabled) {
                    activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                call.resolve()
            }
        } else {
            call.reject("Missing 'disabled' parameter")
        }
    }

    /**
     * 生命周期回调 - Activity销毁
     */
    override fun handleOnDestroy() {
        // 清理协程作用域
        pluginScope.cancel()
        // 清理资源
        implementation.shutdown()
        // Called last so pluginScope and Beifa are released before Capacitor's own teardown;
        // reading implementation here creates Beifa if no earlier call had done so.
        super.handleOnDestroy()
    }

    /**
     * 初始化 TapTap SDK
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun initTapTapSdk(call: PluginCall) {
        // 获取 options 对象
        val optionsObject = call.getObject("options")
        // Arguments are checked in a fixed order (options, clientId and clientToken, region,
        // properties, preferredLanguage), and the first failure rejects and stops.
        if (optionsObject == null) {
            call.reject("Missing 'options' parameter")
            return
        }

        // 提取必需参数
        val clientId = optionsObject.getString("clientId")
        val clientToken = optionsObject.getString("clientToken")
        // Empty or whitespace-only ids are treated the same as missing ones.
        if (clientId.isNullOrBlank() || clientToken.isNullOrBlank()) {
            call.reject("Missing required parameters: 'clientId' and 'clientToken' are required")
            return
        }

        // Only presence is checked here; the value is read as an int and passed unchanged to
        // TapTapSdkOptions.
        val region = if (optionsObject.has("region")) {
            optionsObject.getInt("region")
        } else {
            call.reject("Missing required parameter: 'region' is required")
            return
        }

        // 处理 properties 参数
        val propertiesJson = optionsObject.getString("properties")
        // properties arrives as a JSON string, for example "{\"level\":3}", which becomes a
        // JSONObject; a string such as "abc" fails to parse and rejects the call.
        val propertiesJsonObject = propertiesJson?.let {
            try {
                JSONObject(it)
            } catch (e: Exception) {
                call.reject("Invalid 'properties' parameter")
                // Because let is inline, this return leaves initTapTapSdk itself, so nothing is
                // initialized after a reject.
                return
            }
        }

        // 处理可选参数
        val preferredLanguageStr = optionsObject.getString("preferredLanguage")

        // 转换语言枚举
        val preferredLanguage = preferredLanguageStr?.let {
            try {
                // valueOf needs the exact enum constant name, so "AUTO" is accepted and "auto"
                // rejects; an absent language falls back to TapTapLanguage.AUTO below.
                TapTapLanguage.valueOf(it)
            } catch (e: IllegalArgumentException) {
                call.reject("Invalid 'preferredLanguage' parameter")
                return
            }
        }

        // 构建 TapTapSdkOptions
        val tapTapSdkOptions = TapTapSdkOptions(
            clientId,
            clientToken,
            region,
            preferredLanguage = preferredLanguage ?: TapTapLanguage.AUTO
        )

        // 设置可选参数
        val gameVersion = optionsObject.getString("gameVersion")
        // Optional settings are copied only when present, so absent ones keep the defaults of
        // TapTapSdkOptions.
        gameVersion?.let { tapTapSdkOptions.gameVersion = it }

        val enableLog = optionsObject.getBool("enableLog")
        enableLog?.let { tapTapSdkOptions.enableLog = it }

        val screenOrientation = optionsObject.getInteger("screenOrientation")
        screenOrientation?.let { tapTapSdkOptions.screenOrientation = it }

        // 处理 TapTapEventOptions 参数
        val eventBuilder = TapTapEventOptions.builder()
        
        // 可选参数
        optionsObject.getString("channel")?.let { 
            eventBuilder.channel(it) 
        }
        
        optionsObject.getBool("autoIAPEventEnabled")?.let {
            eventBuilder.autoIAPEventEnabled(it)
        }
        
        optionsObject.getBool("overrideBuiltInParameters")?.let {
            eventBuilder.overrideBuiltInParameters(it)
        }
        
        // Reuses the JSONObject parsed during validation, so bad JSON never reaches the builder.
        propertiesJsonObject?.let {
            eventBuilder.properties(it)
        }
        
        optionsObject.getString("oaidCert")?.let {
            eventBuilder.setOaidCert(it)
        }
        
        optionsObject.getBool("disableReflectionOAID")?.let {
            eventBuilder.disableReflectionOAID(it)
        }
        
        optionsObject.getBool("disableAutoLogDeviceLogin")?.let {
            eventBuilder.disableAutoLogDeviceLogin(it)
        }
        
        val eventOptions = eventBuilder.build()

        // The call resolves as soon as this returns; it carries no result from the SDK.
        implementation.initializeTapTapSDK(tapTapSdkOptions, eventOptions)

        call.resolve()
    }

    /**
     * TapTap 登录
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun taptapLogin(call: PluginCall) {
        val jsArray = call.getArray("scopes")
        if (jsArray == null) {
            call.reject("Missing 'scopes' parameter")
            return
        }
        // An empty scopes array is passed on as an empty array; only a missing one rejects.
        val scopes = jsArray.toList<String>()
        implementation.taptapLogin(scopes.toTypedArray())

        // Resolves right after the request is handed off, so the login outcome is not in this
        // result; it arrives through the taptapLoginSuccess, taptapLoginError and
        // taptapLoginCancel events sent by the callbacks below.
        call.resolve()
    }

    /**
     * TapTap 登出
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun taptapLogout(call: PluginCall) {
        implementation.taptapLogout()

        call.resolve()
    }

    /**
     * 获取当前用户信息
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun getTapTapAccount(call: PluginCall) {
        val tapTapAccount = implementation.getTapTapAccount()

        val tapTapAccountResult = JSObject()
        tapTapAccountResult.put(
            "account", tapTapAccountToJSObject(tapTapAccount)
        )

        // When tapTapAccountToJSObject returns null, for example with no account or an incomplete
        // one, the result carries no account object.
        call.resolve(tapTapAccountResult)
    }

    /**
     * 解锁成就
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun unlockTapTapAchievement(call: PluginCall) {
        val achievementId = call.getString("achievementId")
            ?.takeIf { it.isNotBlank() }

        if (achievementId != null) {
            // 调用解锁成就方法
            implementation.unlockTapTapAchievement(call, achievementId)
        } else {
            call.reject("Missing 'achievementId' parameter")
        }
    }

    /**
     * The cancel event carries an empty payload.
     */
    override fun onCancel() {
        val taptapLoginCancel = JSObject()
        notifyListeners("taptapLoginCancel", taptapLoginCancel)
    }

    override fun onFail(exception: TapTapException) {
        val taptapLoginError = JSObject()
        val error = tapTapExceptionToJSObject(exception)
        taptapLoginError.put("error", error)
        notifyListeners("taptapLoginError", taptapLoginError)
    }

    private fun tapTapExceptionToJSObject(exception: TapTapException): JSObject {
        val error = JSObject()
        // A null exception message is replaced by a fixed text, so JavaScript always receives a
        // message string.
        error.put("message", exception.message ?: "TapTap login failed")

        val code = extractTapTapExceptionCode(exception)
        if (code != null) {
            // The code key is added only when reflection finds a numeric value, so JavaScript must
            // treat error.code as optional.
            error.put("code", code)
        }

        return error
    }

    /**
     * Tries getCode, then getErrorCode (public no-arg methods, inherited ones included), then the
     * public fields code and errorCode. The first value that is a Number wins, and failures or
     * non-numeric values move on to the next candidate. For example, if getCode returns the Long
     * 401 the result is 401, and if nothing matches the result is null.
     */
    private fun extractTapTapExceptionCode(exception: TapTapException): Int? {
        // 通过反射依次尝试无参 getter 和公开字段读取错误码
        val candidateMethodNames = listOf("getCode", "getErrorCode")
        for (methodName in candidateMethodNames) {
            val value = runCatching {
                exception.javaClass.methods
                    .firstOrNull { it.name == methodName && it.parameterCount == 0 }
                    ?.invoke(exception)
            }.getOrNull()
            if (value is Number) {
                // toInt truncates wider numeric types to 32 bits.
                return value.toInt()
            }
        }

        val candidateFieldNames = listOf("code", "errorCode")
        for (fieldName in candidateFieldNames) {
            val value = runCatching {
                exception.javaClass.fields
                    .firstOrNull { it.name == fieldName }
                    ?.get(exception)
            }.getOrNull()
            if (value is Number) {
                return value.toInt()
            }
        }

        return null
    }

    override fun onSuccess(result: TapTapAccount) {
        val taptapLoginSuccess = JSObject()
        // Uses the key "tapTapAccount", while getTapTapAccount uses "account" for the same object
        // shape.
        taptapLoginSuccess.put(
            "tapTapAccount", tapTapAccountToJSObject(result)
        )
        notifyListeners("taptapLoginSuccess", taptapLoginSuccess)
    }

    /**
     * 计算文件的 SHA512 哈希值
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun calculateFileSHA512(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        // Hashing runs on an IO thread and the call is settled from that thread; once
        // handleOnDestroy has cancelled pluginScope, new launches here do not run their block.
        pluginScope.launch(Dispatchers.IO) {
            val hash = implementation.calculateFileSHA512(filePath)
            if (hash != null) {
                val result = JSObject()
                result.put("hash", hash)
                call.resolve(result)
            } else {
                // A null hash from Beifa is reported only as this generic failure.
                call.reject("Failed to calculate hash")
            }
        }
    }

    /**
     * 检查文件是否存在
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun fileExists(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        // A missing file resolves with exists false rather than rejecting.
        val exists = implementation.fileExists(filePath)
        val result = JSObject()
        result.put("exists", exists)
        call.resolve(result)
    }

    /**
     * 获取文件大小
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun getFileSize(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        val size = implementation.getFileSize(filePath)
        if (size != null) {
            val result = JSObject()
            // The size is sent as a decimal string, for example 1048576 becomes "1048576", so
            // JavaScript callers must parse it.
            result.put("size", size.toString())
            call.resolve(result)
        } else {
            call.reject("File not found")
        }
    }

    /**
     * 写入文本文件
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun writeTextFile(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        val content = call.getString("content")
        // Unlike filePath, an empty content string is accepted, so an empty file can be written;
        // only a missing value rejects.
        if (content == null) {
            call.reject("Missing 'content' parameter")
            return
        }

        val success = implementation.writeTextFile(filePath, content)
        if (success) {
            call.resolve()
        } else {
            call.reject("Failed to write file")
        }
    }

    /**
     * 读取文本文件
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun readTextFile(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        val content = implementation.readTextFile(filePath)
        if (content != null) {
            val result = JSObject()
            result.put("content", content)
            call.resolve(result)
        } else {
            call.reject("Failed to read file")
        }
    }

    /**
     * 删除文件
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun deleteFile(call: PluginCall) {
        val filePath = call.getString("filePath")
            ?.takeIf { it.isNotBlank() }

        if (filePath == null) {
            call.reject("Missing 'filePath' parameter")
            return
        }

        // The outcome is reported through the success flag, so a failed delete still resolves.
        val success = implementation.deleteFile(filePath)
        val result = JSObject()
        result.put("success", success)
        call.resolve(result)
    }

    /**
     * 获取 packs 目录路径
     *
     * @param call 调用上下文
     */
    @PluginMethod
    fun getPacksDirectory(call: PluginCall) {
        // Any exception from Beifa becomes a rejection carrying its message, or a fixed text when
        // the message is null.
        runCatching {
            implementation.getPacksDirectory()
        }.fold(
            onSuccess = { path ->
                val result = JSObject()
                result.put("path", path)
                call.resolve(result)
            },
            onFailure = { e ->
                call.reject(e.message ?: "Failed to get packs directory")
            }
        )
    }

    /**
     * Returns null when there is no account, no access token, or any of kid, macAlgorithm, macKey,
     * scopes, tokenType, name and avatar is null. openid and unionid are not checked and may be
     * null. Output keys use the lowercase names openid and unionid.
     */
    private fun tapTapAccountToJSObject(tapTapAccount: TapTapAccount?): JSObject? {
        if (tapTapAccount == null) {
            return null
        }
        
        val accessToken = tapTapAccount.accessToken
        val kid = accessToken?.kid
        val macAlgorithm = accessToken?.macAlgorithm
        val macKey = accessToken?.macKey
        val scopes = accessToken?.scopes
        val tokenType = accessToken?.tokenType
        val name = tapTapAccount.name
        val avatar = tapTapAccount.avatar
        val openid = tapTapAccount.openId
        val unionid = tapTapAccount.unionId

        if (kid == null || macAlgorithm == null || macKey == null || scopes == null || tokenType == null || name == null || avatar == null) {
            return null
        }

        val result = JSObject()
        
        // 创建 accessToken 对象
        val accessTokenObj = JSObject()
        accessTokenObj.put("kid", kid)
        accessTokenObj.put("macAlgorithm", macAlgorithm)
        accessTokenObj.put("macKey", macKey)
        accessTokenObj.put("scopes", scopes)
        accessTokenObj.put("tokenType", tokenType)
        result.put("accessToken", accessTokenObj)
        
        // 添加其他字段
        result.put("name", name)
        result.put("avatar", avatar)
        result.put("openid", openid)
        result.put("unionid", unionid)

        return result
    }

    @PluginMethod
    fun requestTapTapPurchaseDLC(call: PluginCall) {
        // The whole call is handed to Beifa with no resolve or reject here, so settling it rests
        // with implementation.
        implementation.requestTapTapPurchaseDLC(call)
    }
}
