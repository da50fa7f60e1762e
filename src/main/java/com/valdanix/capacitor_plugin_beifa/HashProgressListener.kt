/*
 * Lets hash computation push progress data, as JSObject, to a listener.
 */
package com.valdanix.capacitor_plugin_beifa

import com.getcapacitor.JSObject

/**
 * 哈希进度接口
 * 用于在哈希计算过程中返回进度
 */
interface HashProgressListener {
    fun notifyHashProgress(data: JSObject)
}
