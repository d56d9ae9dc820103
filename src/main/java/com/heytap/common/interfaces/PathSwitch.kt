/*
 * Tells whether a path feature is switched on.
 */
package com.heytap.common.interfaces

interface PathSwitch {
    fun isEnabled(): Boolean
}
