/*
 * Acts as a factory for the achievement module's authorized HTTP client, tagged with module name
 * and version, with timeouts in milliseconds and its domain taken from host.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.http.TapHttp

/**
 * Builds a client on every call; connect timeout is twice read and write.
 */
internal object TapAchievementApiNetApi : (() -> TapHttp) {
  override fun invoke(): TapHttp =
    TapHttp
      .newBuilder(
        "TapAchievement",
        "4.10.1",
      ).enableAuthorization()
      .connectTimeout(10000)
      .writeTimeout(5000)
      .readTimeout(5000)
      .domain(host)
      .build()
}
