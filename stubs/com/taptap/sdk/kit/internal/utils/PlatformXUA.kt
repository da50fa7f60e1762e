// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.utils

import android.os.Build

object PlatformXUA {
  /** The user agent that the SDK's requests carry, made from this device's facts. */
  fun getTrackUA(): String =
    "TapSDK/4.10.1 (Android ${Build.VERSION.RELEASE}; SDK ${Build.VERSION.SDK_INT}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
