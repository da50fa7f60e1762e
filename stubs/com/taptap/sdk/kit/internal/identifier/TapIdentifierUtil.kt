// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import java.util.UUID

object TapIdentifierUtil {
  private const val PREFERENCES = "tap_identifier"
  private const val KEY_DEVICE_ID = "device_id"

  /** An id made on first use and kept in the app's preferences from then on. */
  @Synchronized
  fun getDeviceId(context: Context): String? {
    val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    return preferences.getString(KEY_DEVICE_ID, null)
      ?: UUID.randomUUID().toString().also {
        preferences.edit().putString(KEY_DEVICE_ID, it).apply()
      }
  }
}
