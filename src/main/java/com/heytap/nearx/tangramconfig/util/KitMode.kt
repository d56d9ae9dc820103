package com.heytap.nearx.tangramconfig.util

/** 宿主关闭 kit 模式的开关 */
object KitMode {
    @Volatile
    var disabled = false

    fun isDisabled() = disabled
}
