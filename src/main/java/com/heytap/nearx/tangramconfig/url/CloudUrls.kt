package com.heytap.nearx.tangramconfig.url

/**
 * Base URL of the production config server. The real hosts are the vendor's and cannot be reached here; the
 * system property "nearx.cloudconfig.url" points the SDK at another server (e.g. one on 127.0.0.1).
 */
object CloudUrls {
    fun cloudUrl(region: String = ""): String = System.getProperty("nearx.cloudconfig.url")
        ?: "https://${if (region.isEmpty()) "" else "$region-"}conf.cloudconfig.invalid"
}
