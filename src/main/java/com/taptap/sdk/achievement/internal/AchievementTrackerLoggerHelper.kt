/*
 * Hands out the achievement module's open-log instance, requesting it from AchievementTracker's
 * service under this module name and version each time it is invoked as a function.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

/**
 * Asks the open-log service on every call; nothing is cached here.
 */
internal object AchievementTrackerLoggerHelper : (() -> ITapOpenlog) {
  override fun invoke(): ITapOpenlog {
    return AchievementTracker.openLogService.obtainOpenlog(
      "TapAchievement",
      "4.10.1",
    )
  }
}
