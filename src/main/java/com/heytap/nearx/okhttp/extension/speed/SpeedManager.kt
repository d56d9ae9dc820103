/*
 * Each direction keeps its own settings, all volatile. The caller calls beforeRead or beforeWrite
 * on the I/O thread, then afterRead or afterWritten on the same thread with the measured rate and
 * byte count. pace then works out the target rate and sleeps off any time left.
 */
package com.heytap.nearx.okhttp.extension.speed

/**
 * @des 限速器: 目标速度 = 固定上限(set*Speed, 0 为不限), 否则 = 百分比 × 满速, 且不低于下限;
 * 每次读写后休眠到本次字节数按目标速度应耗的时间
 */
class SpeedManager {
    private class Direction {
        @Volatile var speed = 0L
        @Volatile var limit = 1.0
        @Volatile var minSpeed = 0L
        @Volatile var fullSpeed = 0L
        /**
         * Per-thread start time, so concurrent streams each pace against their own I/O.
         */
        val start = ThreadLocal<Long>()

        fun isLimit() = speed > 0 || limit < 1.0

        fun pace(currentSpeed: Long, bytes: Long) {
            // With no full speed set, the first measured rate becomes it.
            if (fullSpeed <= 0) fullSpeed = currentSpeed
            var target = if (speed > 0) speed else (fullSpeed * limit).toLong()
            // A zero target means no pacing, e.g. no fixed speed and a measured rate of 0.
            if (target <= 0) return
            target = maxOf(target, minSpeed)
            // Example: 100000 bytes at 50000 B/s should take 2 s; if the read took 0.5 s, it
            // sleeps 1.5 s. Without a start mark, the elapsed part is about zero.
            val waitNs = bytes * 1_000_000_000L / target - (System.nanoTime() - (start.get() ?: System.nanoTime()))
            if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
        }
    }

    private val down = Direction()
    private val up = Direction()

    fun setDownSpeed(speed: Long) { down.speed = speed }
    fun setUpSpeed(speed: Long) { up.speed = speed }
    fun setDownLimit(limit: Double) { down.limit = limit }
    fun setUpLimit(limit: Double) { up.limit = limit }
    fun setMinDownSpeed(speed: Long) { down.minSpeed = speed }
    fun setMinUpSpeed(speed: Long) { up.minSpeed = speed }
    internal fun setFullDownSpeed(speed: Long) { down.fullSpeed = speed }
    internal fun setFullUpSpeed(speed: Long) { up.fullSpeed = speed }

    fun isDownFlowLimit() = down.isLimit()
    fun isUpFlowLimit() = up.isLimit()

    fun beforeRead() = down.start.set(System.nanoTime())
    fun beforeWrite() = up.start.set(System.nanoTime())

    fun afterRead(currentDownSpeed: Long, bytesRead: Long) = down.pace(currentDownSpeed, bytesRead)
    fun afterWritten(currentUpSpeed: Long, byteCount: Long) = up.pace(currentUpSpeed, byteCount)
}
