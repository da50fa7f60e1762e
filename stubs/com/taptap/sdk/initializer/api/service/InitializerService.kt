// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.initializer.api.service

interface InitializerService {
  fun getAchievementUrl(type: String): String?
}

/** The achievement page address is the system property taptap.achievement.url; unset, there is none. */
internal object SettingsInitializerService : InitializerService {
  override fun getAchievementUrl(type: String): String? = System.getProperty("taptap.achievement.url")
}
