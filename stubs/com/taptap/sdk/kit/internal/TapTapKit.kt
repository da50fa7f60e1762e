// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal

import android.content.Context
import android.util.Log

object TapTapKit {
  /** The application context that TapTapSdk.init was given. */
  lateinit var context: Context
}

fun logInfo(message: String) {
  Log.i("TapTapSdk", message)
}
