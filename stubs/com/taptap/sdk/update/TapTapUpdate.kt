// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.update

import com.taptap.sdk.kit.internal.logInfo

object TapTapUpdate {
  /** There is no update service here, so no update is ever forced. */
  fun checkForceUpdate() {
    logInfo("checkForceUpdate: no forced update")
  }
}
