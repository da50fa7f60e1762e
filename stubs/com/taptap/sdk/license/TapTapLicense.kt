// Stand-in for the TapTap SDK, which no registry here serves: the members this app calls, nothing more.
// A billing stand-in: it answers unpaid. Only a test's own call marks a sku purchased, makes the
// next purchase complete, or leaves it unanswered.
package com.taptap.sdk.license

import android.app.Activity
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

interface TapTapDLCCallback {
  fun onQueryResult(resultCode: Int, resultList: HashMap<String, Int>?)

  fun onPurchaseResult(skuId: String, status: Int)
}

object TapTapLicense {
  enum class NextPurchase { NOT_COMPLETED, COMPLETED, UNANSWERED }

  @Volatile
  private var callback: TapTapDLCCallback? = null
  @Volatile
  private var nextPurchase = NextPurchase.NOT_COMPLETED
  private val purchasedSkus = ConcurrentHashMap.newKeySet<String>()

  fun registerDLCCallback(callback: TapTapDLCCallback) {
    this.callback = callback
  }

  /** Answers result code 0 and, for each sku, 1 when it is purchased, else 0. */
  fun queryDLC(activity: Activity, skus: List<String>) {
    val result = HashMap(skus.associateWith { if (it in purchasedSkus) 1 else 0 })
    answer { it.onQueryResult(0, result) }
  }

  /** Answers status 0, not completed, unless a test said otherwise for this purchase. */
  fun purchaseDLC(activity: Activity, skuId: String) {
    val outcome = nextPurchase
    nextPurchase = NextPurchase.NOT_COMPLETED
    when (outcome) {
      NextPurchase.NOT_COMPLETED -> answer { it.onPurchaseResult(skuId, 0) }
      NextPurchase.COMPLETED -> {
        purchasedSkus.add(skuId)
        answer { it.onPurchaseResult(skuId, 1) }
      }
      NextPurchase.UNANSWERED -> Unit
    }
  }

  /** For a test only. */
  fun setPurchased(skuId: String, purchased: Boolean) {
    if (purchased) purchasedSkus.add(skuId) else purchasedSkus.remove(skuId)
  }

  /** For a test only: how the store answers the next purchase. */
  fun setNextPurchase(outcome: NextPurchase) {
    nextPurchase = outcome
  }

  private fun answer(block: (TapTapDLCCallback) -> Unit) {
    val target = callback ?: return
    Handler(Looper.getMainLooper()).post { block(target) }
  }
}
