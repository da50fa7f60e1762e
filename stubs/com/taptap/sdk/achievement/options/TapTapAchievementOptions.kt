// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.achievement.options

class TapTapAchievementOptions(val enableToast: Boolean)
