// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.exception

class TapTapException(val code: Int, message: String) : Exception(message)
