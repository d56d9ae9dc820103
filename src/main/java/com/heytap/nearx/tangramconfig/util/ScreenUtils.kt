/*
 * Wraps the width and height in pixels, taken from the context's display metrics, in a small
 * immutable value.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context

object ScreenUtils {
    class ScreenSize(private val width: Int, private val height: Int) {
        fun width() = width
        fun height() = height
    }

    fun getScreenSize(context: Context): ScreenSize =
        context.resources.displayMetrics.let { ScreenSize(it.widthPixels, it.heightPixels) }
}
