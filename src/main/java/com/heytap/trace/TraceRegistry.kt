package com.heytap.trace

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom

/**
 * Where interceptors get trace ids and spans.
 */
object TraceRegistry {
    val factory = Factory()

    class Factory {
        /** A unique id: digest of the request's url, method and host plus a random part. */
        fun generateId(url: String, method: String, host: String?): String {
            val digest = MessageDigest.getInstance("MD5").digest("$method $url $host".toByteArray())
            val prefix = digest.take(4).joinToString("") { "%02x".format(it) }
            return prefix + UUID.randomUUID().toString().replace("-", "").substring(8)
        }

        /** A span when this request is sampled (rate in percent, null = always), else null. */
        fun createSpan(traceId: String, samplingRate: Int?): TraceSpan? {
            val rate = samplingRate ?: 100
            if (rate <= 0 || ThreadLocalRandom.current().nextInt(100) >= rate) return null
            return TraceSpan(traceId, rate.toString())
        }
    }
}
