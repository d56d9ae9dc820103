package com.heytap.common.listener

/** Measured transfer speed, bytes per second, once per measuring interval. */
interface SpeedListener {
    fun onSpeedChanged(upSpeed: Long, downSpeed: Long)
}
