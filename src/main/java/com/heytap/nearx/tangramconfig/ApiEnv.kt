/*
 * Only TEST counts as debug and gets TestEnv's cloud config host.
 */
package com.heytap.nearx.tangramconfig

import com.heytap.env.TestEnv

enum class ApiEnv {
    RELEASE, TEST;

    fun isDebug(): Boolean = this != RELEASE

    fun host(): String = if (isDebug()) TestEnv.cloudConfigUrl() else ""
}
