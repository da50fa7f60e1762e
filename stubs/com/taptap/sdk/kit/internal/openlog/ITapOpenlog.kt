// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.openlog

import android.util.Log

interface ITapOpenlog {
  fun logBusinessEvent(action: String, properties: Map<String, String>)
}

interface ITapOpenlogService {
  fun obtainOpenlog(module: String, version: String): ITapOpenlog
}

/** There is no open-log server here: each logger writes its events to logcat under TapOpenlog. */
object LogcatOpenlogService : ITapOpenlogService {
  override fun obtainOpenlog(module: String, version: String): ITapOpenlog =
    object : ITapOpenlog {
      override fun logBusinessEvent(action: String, properties: Map<String, String>) {
        Log.i("TapOpenlog", "$module $version $action $properties")
      }
    }
}
