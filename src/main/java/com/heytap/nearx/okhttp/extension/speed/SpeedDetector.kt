/*
 * Record calls add to atomic counters and then try a passive sample. Once a listener is
 * registered, a daemon timer forces a sample every interval and reports it, and passive samples
 * are skipped. Sampling is synchronized, so the timer thread and I/O threads take turns computing
 * a period. The measured rates are also what SpeedManager uses as full speed.
 */
package com.heytap.nearx.okhttp.extension.speed

import com.heytap.common.listener.SpeedListener
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * @des 测速器: 统计读写字节数, 每个周期算出上下行速度(字节/秒), 有监听时按周期回调
 */
class SpeedDetector(
    @Volatile private var listener: SpeedListener?,
    @Volatile private var intervalMs: Long,
    private val speedManager: SpeedManager
) {
    private val downBytes = AtomicLong()
    private val upBytes = AtomicLong()
    /**
     * Nanosecond start of the current period; only sample moves it, and only under the lock.
     */
    private var periodStart = System.nanoTime()
    @Volatile private var downSpeed = 0L
    @Volatile private var upSpeed = 0L
    private var timer: ScheduledExecutorService? = null

    @Synchronized
    fun registerSpeedListener(listener: SpeedListener, intervalMs: Long): Boolean {
        // Stops any earlier timer first, so at most one timer reports; the whole method holds the
        // instance lock.
        unregisterSpeedListener()
        this.listener = listener
        this.intervalMs = intervalMs
        timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "SpeedDetector").apply { isDaemon = true } }
            .apply {
                scheduleAtFixedRate({
                    sample(true)
                    // Reads the detector's field, not the parameter, so the listener is null once
                    // unregistered.
                    this@SpeedDetector.listener?.onSpeedChanged(upSpeed, downSpeed)
                }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
            }
        return true
    }

    @Synchronized
    fun unregisterSpeedListener() {
        timer?.shutdownNow()
        timer = null
        listener = null
    }

    /**
     * Bytes are worth counting only when a listener or a limit in either direction reads the rate.
     */
    fun shouldRecordFlow() = listener != null || speedManager.isDownFlowLimit() || speedManager.isUpFlowLimit()

    fun recordDownFlow(bytes: Long) {
        downBytes.addAndGet(bytes)
        sample(false)
    }

    fun recordUpFlow(bytes: Long) {
        upBytes.addAndGet(bytes)
        sample(false)
    }

    fun getDownSpeed() = downSpeed

    fun getUpSpeed() = upSpeed

    /**
     * Stores the last measured down rate as the full speed that percentage limits scale from.
     */
    fun updateFullDownSpeed() = speedManager.setFullDownSpeed(downSpeed)

    fun updateFullDownSpeed(base: Long) = speedManager.setFullDownSpeed(base)

    fun updateFullUpSpeed() = speedManager.setFullUpSpeed(upSpeed)

    fun updateFullUpSpeed(base: Long) = speedManager.setFullUpSpeed(base)

    @Synchronized
    private fun sample(force: Boolean) {
        val elapsed = System.nanoTime() - periodStart
        // Without force, a sample happens only if no timer runs and intervalMs has passed; with
        // 1000 ms, a record at 400 ms just accumulates.
        if (elapsed <= 0 || !force && (timer != null || elapsed < TimeUnit.MILLISECONDS.toNanos(intervalMs))) return
        // Bytes per second: 500000 bytes over 250000000 ns gives 2000000; getAndSet moves later
        // bytes to the next period.
        downSpeed = downBytes.getAndSet(0) * 1_000_000_000L / elapsed
        upSpeed = upBytes.getAndSet(0) * 1_000_000_000L / elapsed
        // Advancing by elapsed keeps the periods back to back.
        periodStart += elapsed
    }
}
