// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.servicemanager.utils

import java.util.concurrent.ConcurrentHashMap

object ServiceManagerComponent {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> register(type: Class<T>, service: T) {
    services[type] = service
  }

  fun <T : Any> get(type: Class<T>): T =
    type.cast(services[type] ?: throw IllegalStateException("No service registered for ${type.name}"))

  /** Hands out the registered service on first use. */
  inline fun <reified T : Any> inject(): Lazy<T> = lazy { get(T::class.java) }
}
