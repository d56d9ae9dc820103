/*
 * Null-to-zero helper for nullable ints.
 */
package com.heytap.common.ext

/**
 * e.g. null gives 0, 5 gives 5.
 */
fun Int?.orZero(): Int = this ?: 0
