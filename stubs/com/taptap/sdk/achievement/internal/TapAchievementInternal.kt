// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.kit.internal.openlog.ITapOpenlogService
import com.taptap.sdk.kit.internal.openlog.LogcatOpenlogService

/** The achievement service's address: the system property taptap.achievement.host, else this machine. */
internal val host: String
  get() = System.getProperty("taptap.achievement.host") ?: "http://127.0.0.1"

internal object TapAchievementInternal {
  val clientId: String?
    get() = TapTapSdk.sdkOptions?.clientId

  val clientToken: String?
    get() = TapTapSdk.sdkOptions?.clientToken
}

internal object AchievementTracker {
  val openLogService: ITapOpenlogService = LogcatOpenlogService

  private val logger by lazy(AchievementTrackerLoggerHelper)

  fun logUnlock(achievementId: String) {
    logger.logBusinessEvent("achievement_unlock", mapOf("achievement_id" to achievementId))
  }
}
