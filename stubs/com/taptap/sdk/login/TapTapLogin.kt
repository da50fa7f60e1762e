// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
// There is no sign-in service here: a sign-in fails unless a test has set what the service answers.
package com.taptap.sdk.login

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.api.LoginService
import kotlinx.serialization.Serializable

object TapTapLogin {
  const val ERROR_NO_SERVICE = 503

  @Volatile
  private var currentAccount: TapTapAccount? = null
  @Volatile
  private var nextAnswer: ((TapTapCallback<TapTapAccount>) -> Unit)? = null

  internal val service = object : LoginService {
    override val currentTapAccount: TapTapAccount?
      get() = currentAccount
  }

  /** Answers the callback once, on the main thread, as the service answered. */
  fun loginWithScopes(activity: Activity, scopes: Array<String>, callback: TapTapCallback<TapTapAccount>) {
    val answer = nextAnswer ?: { it.onFail(TapTapException(ERROR_NO_SERVICE, "TapTap sign-in service is unavailable")) }
    nextAnswer = null
    Handler(Looper.getMainLooper()).post { answer(callback) }
  }

  fun getCurrentTapAccount(): TapTapAccount? = currentAccount

  fun logout() {
    currentAccount = null
  }

  /** For a test only: the next sign-in succeeds with this account, which becomes the current one. */
  fun answerNextLogin(account: TapTapAccount) {
    nextAnswer = {
      currentAccount = account
      it.onSuccess(account)
    }
  }

  /** For a test only: the user cancels the next sign-in. */
  fun cancelNextLogin() {
    nextAnswer = { it.onCancel() }
  }
}

data class TapTapAccount(
  val accessToken: AccessToken?,
  val sdkToken: AccessToken?,
  val name: String?,
  val avatar: String?,
  val openId: String?,
  val unionId: String?,
)

@Serializable
data class AccessToken(
  val kid: String?,
  val macAlgorithm: String?,
  val macKey: String?,
  val scopes: String?,
  val tokenType: String?,
)
