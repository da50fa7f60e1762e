/*
 * Connects a Capacitor plugin to the TapTap SDK for login, achievement unlocks and a DLC purchase
 * flow, and adds plain file helpers and a SHA-512 hash that reports progress. Pending achievement
 * unlocks are keyed by id until the registered achievement callback settles the matching call. A
 * DLC purchase runs as a query, then a delayed purchase request, and ends in
 * completeTapTapDlcPurchase, which clears the shared pending fields. initializeTapTapSDK registers
 * the callbacks, and shutdown rejects work that is still pending.
 */
package com.valdanix.capacitor_plugin_beifa

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.core.TapTapEventOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.license.TapTapDLCCallback
import com.taptap.sdk.license.TapTapLicense
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.update.TapTapUpdate
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import org.json.JSONException

/**
 * Each read fills at most this many bytes into one buffer, which is allocated once per hash.
 */
private const val HASH_BUFFER_SIZE = 8 * 1024 * 1024 // 8MB 缓冲区

class Beifa(
  private val plugin: Plugin,
  private val listener: HashProgressListener,
  private val tapTapLoginCallback: TapTapCallback<TapTapAccount>,
) {
  @Volatile
  private var achievementCallbackRegistered = false
  /**
   * Set together with pendingPurchaseSkuId when a purchase starts and cleared together on
   * completion; a non-null value means a purchase is in progress.
   */
  @Volatile
  private var pendingPurchaseCall: PluginCall? = null
  @Volatile
  private var pendingPurchaseSkuId: String? = null
  /**
   * True only from just before purchaseDLC is called until completion, so a resume of the activity
   * for any other reason is ignored.
   */
  @Volatile
  private var pendingPurchaseWaitingForActivityReturn = false
  @Volatile
  private var dlcCallbackRegistered = false

  /**
   * Keyed by achievement id because the callbacks only receive the id; at most one call per id can
   * be pending.
   */
  private val pendingAchievementCalls = ConcurrentHashMap<String, PluginCall>()
  private val mainHandler = Handler(Looper.getMainLooper())

  private val achievementCallback = object : TapAchievementCallback {
    override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
      // A success with no result or id cannot be matched, so it is dropped and the call stays
      // pending until shutdown.
      val achievementId = result?.achievementId ?: return
      // remove hands back the call only once, so a repeated callback for the same id does nothing.
      pendingAchievementCalls.remove(achievementId)?.resolve()
    }

    override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
      pendingAchievementCalls.remove(achievementId)?.reject(
        "TapTap achievement failed ($errorCode): $errorMessage"
      )
    }
  }

  private val dlcCallback = object : TapTapDLCCallback {
    override fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?) {
      // Query results that arrive while no purchase is pending are ignored.
      val skuId = pendingPurchaseSkuId ?: return

      if (resultCode != 0) {
        completeTapTapDlcPurchase(false, "TapTap DLC query failed, resultCode: $resultCode")
        return
      }

      // Status 0 for the sku starts a purchase, 1 resolves with already_purchased without opening
      // a purchase screen, and a missing entry or any other value rejects.
      when (resultList?.get(skuId)) {
        0 -> requestTapTapDlcPurchaseAfterQueryCallback(skuId)
        1 -> completeTapTapDlcPurchase(true, data = JSObject().apply {
          put("skuId", skuId)
          put("status", "already_purchased")
        })
        else -> completeTapTapDlcPurchase(false, "TapTap DLC sku not found or invalid: $skuId")
      }
    }

    override fun onPurchaseResult(skuId: String, status: Int) {
      // Results for a different sku than the pending one are ignored.
      if (pendingPurchaseSkuId != skuId) {
        return
      }

      when (status) {
        0 -> completeTapTapDlcPurchase(false, "TapTap DLC purchase was not completed")
        1 -> completeTapTapDlcPurchase(true, data = JSObject().apply {
          put("skuId", skuId)
          put("status", "purchased")
        })
        else -> completeTapTapDlcPurchase(false, "TapTap DLC purchase failed, status: $status")
      }
    }
  }

  fun shutdown() {
    // Pending unlocks are rejected before the callback is unregistered, because no result could
    // reach them afterwards.
    pendingAchievementCalls.values.forEach { call ->
      call.reject("TapTap achievement request cancelled")
    }
    pendingAchievementCalls.clear()
    if (achievementCallbackRegistered) {
      // runCatching lets a failed unregister still reset the flag and run the DLC cleanup.
      runCatching { TapTapAchievement.unregisterCallback(achievementCallback) }
      achievementCallbackRegistered = false
    }

    // Does nothing when no purchase is pending, since completeTapTapDlcPurchase returns early on a
    // null call.
    completeTapTapDlcPurchase(false, "TapTap DLC purchase cancelled")
  }

  private fun completeTapTapDlcPurchase(
    success: Boolean,
    errorMessage: String? = null,
    data: JSObject = JSObject(),
  ) {
    // The fields are cleared before resolve or reject, so a late callback or the resume timer
    // finds no call and cannot settle it twice.
    val call = pendingPurchaseCall ?: return
    pendingPurchaseCall = null
    pendingPurchaseSkuId = null
    pendingPurchaseWaitingForActivityReturn = false

    if (success) {
      call.resolve(data)
    } else {
      call.reject(errorMessage ?: "TapTap DLC purchase failed")
    }
  }

  // If the activity comes back without a purchase result shortly after, the purchase is treated as not completed.
  fun handleActivityStateChanged(isActive: Boolean) {
    if (!isActive || !pendingPurchaseWaitingForActivityReturn) {
      return
    }

    val call = pendingPurchaseCall ?: return
    val expectedSkuId = pendingPurchaseSkuId ?: return

    // Waiting 500 ms gives onPurchaseResult time to arrive after the resume; the check then
    // confirms the same call and sku are still waiting, so a purchase that was already settled or
    // replaced is left alone.
    mainHandler.postDelayed({
      if (
        pendingPurchaseCall == call
        && pendingPurchaseSkuId == expectedSkuId
        && pendingPurchaseWaitingForActivityReturn
      ) {
        completeTapTapDlcPurchase(false, "TapTap DLC purchase was not completed")
      }
    }, 500)
  }

  private fun requestTapTapDlcPurchaseAfterQueryCallback(skuId: String) {
    // The purchase opens 250 ms after the query callback instead of inside it; the guard skips it
    // if the purchase was settled or cancelled in that time.
    mainHandler.postDelayed({
      if (pendingPurchaseSkuId != skuId || pendingPurchaseCall == null) {
        return@postDelayed
      }

      try {
        // Set before the purchase screen opens so the resume that follows it is recognised.
        pendingPurchaseWaitingForActivityReturn = true
        TapTapLicense.purchaseDLC(plugin.bridge.activity, skuId)
      } catch (error: Throwable) {
        pendingPurchaseWaitingForActivityReturn = false
        completeTapTapDlcPurchase(false, error.message ?: "TapTap DLC purchase request failed")
      }
    }, 250)
  }

  fun initializeTapTapSDK(
    tapTapSdkOptions: TapTapSdkOptions,
    tapTapEventOptions: TapTapEventOptions
  ) {
    TapTapSdk.init(
      plugin.activity,
      tapTapSdkOptions,
      tapTapEventOptions,
      TapTapAchievementOptions(true)
    )

    TapTapUpdate.checkForceUpdate()

    // shutdown resets this flag, so a later initialize registers the achievement callback again.
    if (!achievementCallbackRegistered) {
      TapTapAchievement.registerCallback(achievementCallback)
      achievementCallbackRegistered = true
    }

    if (dlcCallbackRegistered) {
      return
    }

    // Each instance registers its own DLC callback once, so a Beifa made after an earlier one (a new
    // activity in the same process) gets the results of its own purchases. The second check inside
    // the lock keeps two racing initializers from registering twice. shutdown never clears this flag.
    synchronized(this) {
      if (!dlcCallbackRegistered) {
        TapTapLicense.registerDLCCallback(dlcCallback)
        dlcCallbackRegistered = true
      }
    }
  }

  @Throws(JSONException::class)
  fun taptapLogin(scopes: Array<String>) {
    // The login result goes to the callback passed to the constructor; nothing is returned here.
    TapTapLogin.loginWithScopes(plugin.activity, scopes, tapTapLoginCallback)
  }

  fun taptapLogout() {
    TapTapLogin.logout()
  }

  fun getTapTapAccount(): TapTapAccount? {
    return TapTapLogin.getCurrentTapAccount()
  }

  fun unlockTapTapAchievement(call: PluginCall, achievementId: String) {
    plugin.bridge.activity.runOnUiThread {
      // putIfAbsent checks and records the pending call in one atomic step, so two unlocks for the
      // same id cannot both proceed.
      if (pendingAchievementCalls.putIfAbsent(achievementId, call) != null) {
        call.reject("TapTap achievement request is already in progress: $achievementId")
        return@runOnUiThread
      }

      try {
        TapTapAchievement.unlock(achievementId)
      } catch (error: Throwable) {
        // The entry is removed on failure so a retry with the same id is not rejected as in
        // progress.
        pendingAchievementCalls.remove(achievementId)
        call.reject(error.message ?: "TapTap achievement unlock failed")
      }
    }
  }

  fun fileExists(filePath: String): Boolean {
    return File(filePath).exists()
  }

  fun getFileSize(filePath: String): Long? {
    val file = File(filePath)
    return if (file.exists()) file.length() else null
  }

  fun writeTextFile(filePath: String, content: String): Boolean {
    return runCatching {
      val file = File(filePath)
      // The result of mkdirs is not checked; if the directory is missing, the write throws and the
      // method returns false.
      file.parentFile?.mkdirs()
      file.writeText(content, Charsets.UTF_8)
    }.isSuccess
  }

  fun readTextFile(filePath: String): String? {
    // Any read error, including a missing file, gives null.
    return runCatching {
      File(filePath).readText(Charsets.UTF_8)
    }.getOrNull()
  }

  fun deleteFile(filePath: String): Boolean {
    return runCatching {
      val file = File(filePath)
      // Returns false both for a missing file and for a delete that fails.
      file.exists() && file.delete()
    }.getOrDefault(false)
  }

  fun getPacksDirectory(): String {
    val activity = plugin.bridge?.activity
      ?: throw IllegalStateException("Activity unavailable")
    val packsDir = File(activity.getExternalFilesDir(null), "packs")
    if (!packsDir.exists()) {
      packsDir.mkdirs()
    }
    return packsDir.absolutePath
  }

  suspend fun calculateFileSHA512(filePath: String): String? = runCatching {
    // A missing file returns null at once; any later error also becomes null through getOrNull.
    val file = File(filePath).takeIf { it.exists() } ?: return null

    val digest = MessageDigest.getInstance("SHA-512")
    val totalBytes = file.length()
    var bytesProcessed = 0L
    var lastReportedBytes = 0L
    var lastReportTimeMillis = System.currentTimeMillis()

    file.inputStream().use { input ->
      val buffer = ByteArray(HASH_BUFFER_SIZE)
      // read returns -1 at end of stream, which ends the sequence.
      generateSequence { input.read(buffer).takeIf { it != -1 } }.forEach { bytesRead ->
        digest.update(buffer, 0, bytesRead)
        bytesProcessed += bytesRead

        // An empty file sends no progress events at all and still yields the hash of empty input.
        if (totalBytes <= 0L) {
          return@forEach
        }

        val now = System.currentTimeMillis()
        val reportedThreshold = 16L * 1024L * 1024L
        // A report goes out after 16 MiB more bytes or 500 ms, whichever comes first. Example: a
        // 40 MiB file read quickly in 8 MiB chunks reports at 16 and 32 MiB (progress 0.4 and
        // 0.8), then the final 1.0.
        if (
          bytesProcessed - lastReportedBytes >= reportedThreshold ||
          now - lastReportTimeMillis >= 500L
        ) {
          listener.notifyHashProgress(
            JSObject().apply {
              put("filePath", filePath)
              put("progress", bytesProcessed.toDouble() / totalBytes)
              // Byte counts are sent as strings, while progress is a fraction between 0 and 1.
              put("bytesProcessed", bytesProcessed.toString())
              put("totalBytes", totalBytes.toString())
            }
          )
          lastReportedBytes = bytesProcessed
          lastReportTimeMillis = now
        }
      }
    }

    // A final event with progress 1.0 is sent even if the last periodic report already covered
    // every byte.
    if (totalBytes > 0L) {
      listener.notifyHashProgress(
        JSObject().apply {
          put("filePath", filePath)
          put("progress", 1.0)
          put("bytesProcessed", bytesProcessed.toString())
          put("totalBytes", totalBytes.toString())
        }
      )
    }

    // Each byte becomes two lowercase hex digits, giving a 128-character string for SHA-512.
    digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }.getOrNull()

  fun requestTapTapPurchaseDLC(call: PluginCall) {
    plugin.bridge.activity.runOnUiThread {
      // Only one purchase can run at a time; the check and the assignments below both run on the
      // UI thread.
      if (pendingPurchaseCall != null) {
        call.reject("TapTap DLC purchase is already in progress")
        return@runOnUiThread
      }

      val skuId = "512"
      pendingPurchaseSkuId = skuId
      pendingPurchaseCall = call

      try {
        // The answer arrives through dlcCallback.onQueryResult, which either settles the call or
        // schedules the purchase.
        TapTapLicense.queryDLC(plugin.bridge.activity, listOf(skuId))
      } catch (error: Throwable) {
        completeTapTapDlcPurchase(false, error.message ?: "TapTap DLC query failed")
      }
    }
  }
}
