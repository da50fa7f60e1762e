// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.achievement

import android.os.Handler
import android.os.Looper
import com.taptap.sdk.achievement.internal.AchievementTracker
import com.taptap.sdk.login.TapTapLogin
import java.util.concurrent.CopyOnWriteArraySet

interface TapAchievementCallback {
  fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?)

  fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}

data class TapTapAchievementResult(val achievementId: String)

object TapTapAchievement {
  const val CODE_UNLOCKED = 0
  const val ERROR_NOT_SIGNED_IN = 401

  private val callbacks = CopyOnWriteArraySet<TapAchievementCallback>()

  fun registerCallback(callback: TapAchievementCallback) {
    callbacks.add(callback)
  }

  fun unregisterCallback(callback: TapAchievementCallback) {
    callbacks.remove(callback)
  }

  /** Answers each registered callback on the main thread: an unlock needs a signed-in account. */
  fun unlock(achievementId: String) {
    Handler(Looper.getMainLooper()).post {
      if (TapTapLogin.getCurrentTapAccount() == null) {
        callbacks.forEach { it.onAchievementFailure(achievementId, ERROR_NOT_SIGNED_IN, "not signed in") }
      } else {
        AchievementTracker.logUnlock(achievementId)
        callbacks.forEach { it.onAchievementSuccess(CODE_UNLOCKED, TapTapAchievementResult(achievementId)) }
      }
    }
  }
}
