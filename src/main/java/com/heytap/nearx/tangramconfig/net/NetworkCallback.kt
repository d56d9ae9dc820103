package com.heytap.nearx.tangramconfig.net

/** The app's switch "network use allowed" (allowed by default). */
interface NetworkCallback {
    fun isNetworkAvailable(): Boolean

    companion object {
        private val DEFAULT = object : NetworkCallback {
            override fun isNetworkAvailable() = true
        }

        @JvmStatic
        fun getDefault(): NetworkCallback? = DEFAULT
    }
}
