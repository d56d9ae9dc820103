/*
 * Integer state codes of a config trace, with one predicate per state group.
 */
package com.heytap.nearx.tangramconfig.bean

/** State codes of a ConfigTrace. */
object ConfigStates {
    const val LOADED = 1
    const val NEW_VERSION = 20
    const val UPDATED = 101
    const val REMOVED = -8
    const val FAILED = 200

    fun isNewVersion(state: Int) = state == NEW_VERSION
    fun isUpdated(state: Int) = state == UPDATED
    /**
     * Loaded covers LOADED, UPDATED and REMOVED, so an UPDATED state passes both isUpdated and
     * isLoaded.
     */
    fun isLoaded(state: Int) = state == LOADED || state == UPDATED || state == REMOVED
    fun isFailed(state: Int) = state == FAILED
}
