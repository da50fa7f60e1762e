// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
package com.taptap.sdk.kit.internal.extensions

import android.util.TypedValue
import com.taptap.sdk.kit.internal.TapTapKit
import kotlin.math.roundToInt

/** Density-independent pixels to pixels on this device. */
fun toPx(dp: Float): Int =
  TypedValue
    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, TapTapKit.context.resources.displayMetrics)
    .roundToInt()
