/*
 * Turns the QUIC settings held by the QuicConfigLogic service registered in HeyCenter into on/off
 * switches and a stream limit. Each query looks up that service, asks it for its QuicConfigEntity,
 * and reads one field. A config with enable == 0 makes every query fall back to its default. A
 * missing context, service or entity also yields the default: false or MAX_STREAMS_DEFAULT.
 */
package com.heytap.nearx.okhttp.extension.quicconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter

object QuicConfig {

    const val MAX_STREAMS_DEFAULT = 1
    const val quicConfig = "QuicConfig"

    /**
     * Returns true only when an entity exists, enable is not 0 and is_closed_quic is exactly 1;
     * any other value of is_closed_quic gives false.
     */
    fun isClosedQuic(context: Context?, logger: Logger): Boolean {
        if (context == null) {
            return false
        }
        // The service is fetched twice, once to test it and once for apply, which makes its
        // quicConfigEntity the call below.
        if (HeyCenter.getService(QuicConfigLogic::class.java) != null) {
            HeyCenter.getService(QuicConfigLogic::class.java)!!.apply {
                val config = quicConfigEntity(context, logger)
                if (config != null) {
                    if (config.enable == 0) {
                        return false
                    }
                    if (config.is_closed_quic == 1) {
                        return true
                    }
                }
            }
        }
        return false
    }


    /**
     * Follows the same order as isClosedQuic: enable == 0 wins over is_close_0rtt, and only the
     * value 1 returns true.
     */
    fun isCloseZeroRtt(context: Context?, logger: Logger): Boolean {
        if (context == null) {
            return false
        }
        if (HeyCenter.getService(QuicConfigLogic::class.java) != null) {
            HeyCenter.getService(QuicConfigLogic::class.java)!!.apply {
                val config = quicConfigEntity(context, logger)
                if (config != null) {
                    if (config.enable == 0) {
                        return false
                    }
                    if (config.is_close_0rtt == 1) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun getMaxConcurrentStreams(
        heyCenter: HeyCenter?
    ): Int {
        if (heyCenter == null) return MAX_STREAMS_DEFAULT
        if (HeyCenter.getService(QuicConfigLogic::class.java) != null) {
            HeyCenter.getService(QuicConfigLogic::class.java)!!.apply {
                // Takes context and logger from the given HeyCenter instance, while the service
                // itself comes from the static lookup.
                val config = quicConfigEntity(heyCenter.context, heyCenter.logger)
                if (config != null) {
                    if (config.enable == 0) {
                        return MAX_STREAMS_DEFAULT
                    }
                    // Values below 1 are not passed on: 0 or -3 gives MAX_STREAMS_DEFAULT (1),
                    // while 8 gives 8.
                    return if (config.max_concurrent_streams >= 1) {
                        config.max_concurrent_streams
                    } else {
                        MAX_STREAMS_DEFAULT
                    }
                }
            }
        }
        return MAX_STREAMS_DEFAULT
    }

    /**
     * Returns true only for an enabled config whose is_closed_reuse is 1; a null context returns
     * false without any service lookup.
     */
    fun isClosedReuse(context: Context?, logger: Logger): Boolean {
        if (context == null) {
            return false
        }
        if (HeyCenter.getService(QuicConfigLogic::class.java) != null) {
            HeyCenter.getService(QuicConfigLogic::class.java)!!.apply {
                val config = quicConfigEntity(context, logger)
                if (config != null) {
                    if (config.enable == 0) {
                        return false
                    }
                    if (config.is_closed_reuse == 1) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
