// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.http

/** The client's settings; no request is sent from here. */
class TapHttp private constructor(builder: Builder) {
  val module = builder.module
  val moduleVersion = builder.moduleVersion
  val authorization = builder.authorization
  val connectTimeoutMillis = builder.connectTimeoutMillis
  val writeTimeoutMillis = builder.writeTimeoutMillis
  val readTimeoutMillis = builder.readTimeoutMillis
  val domain = builder.domain

  class Builder internal constructor(internal val module: String, internal val moduleVersion: String) {
    internal var authorization = false
    internal var connectTimeoutMillis = 0L
    internal var writeTimeoutMillis = 0L
    internal var readTimeoutMillis = 0L
    internal var domain: String? = null

    fun enableAuthorization() = apply { authorization = true }
    fun connectTimeout(millis: Long) = apply { connectTimeoutMillis = millis }
    fun writeTimeout(millis: Long) = apply { writeTimeoutMillis = millis }
    fun readTimeout(millis: Long) = apply { readTimeoutMillis = millis }
    fun domain(value: String) = apply { domain = value }
    fun build() = TapHttp(this)
  }

  companion object {
    fun newBuilder(module: String, moduleVersion: String) = Builder(module, moduleVersion)
  }
}
