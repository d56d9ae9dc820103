/*
 * Races two tasks and returns whichever reports a result first, or an error once both have failed.
 * The first task is scheduled at once and the second after `delay` milliseconds. Both report a
 * result through `onResult`, and the caller blocks on `condition` until a result arrives, both
 * tasks fail, or `timeout` passes. `result` and both counters are changed under `lock`.
 */
package com.heytap.nearx.okhttp3.internal.connection

import com.heytap.nearx.okhttp3.internal.http2.ErrorCode
import com.heytap.nearx.okhttp3.internal.http3.QuicTimeoutRetryException

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

/**
 * Racing helper, wait until first [ResultTask] returned or the last [ResultTask]
 * threw a [Exception]
 */
internal class RaceHelper : Callback {

    private val lock = ReentrantLock()
    private val condition = lock.newCondition()
    private var result = ResultTask.EMPTY

    /**
     * Counts failed tasks. Reaching 2 means both tasks failed, which ends the wait with an error
     * result.
     */
    private var exceptionState = 0
    /**
     * Set to 1 by the first `onResult`. Later results are refused, so only the first one is kept.
     */
    private var resultState = 0

    private var executor: ScheduledExecutorService =
            Executors.newScheduledThreadPool(2)

    /**
     * Shuts down the default pool before replacing it. This must come before `racing`, which shuts
     * down whichever executor is current.
     */
    fun executor(executorService: ScheduledExecutorService) {
        executor.shutdown()
        executor = executorService
    }

    /**
     * Returns true only for the first caller. A task that gets false lost the race.
     */
    override fun onResult(result: ResultTask): Boolean {
        lock.withLock {
            if (resultState != 0)
                return false

            resultState = 1
            this.result = result
            condition.signal()
        }
        return true
    }

    @Throws(IOException::class)
    fun racing(
            timeout: Long,
            delay: Long,
            firstTask: RaceTask,
            delayTask: RaceTask
    ): ResultTask {

        executor.schedule({
            Thread.currentThread().name = "Racing"
            try {
                firstTask.execute(this@RaceHelper)
            } catch (e: Exception) {
                lock.withLock {
                    if (++exceptionState == 2) {
                        this@RaceHelper.result = ResultTask.withException(e)
                        condition.signal()
                    }
                }
            }
        }, 0L, TimeUnit.MILLISECONDS)

        executor.schedule({
            Thread.currentThread().name = "RacingFinished"
            // If the first task already delivered a result when the delay elapses, the second
            // attempt is skipped.
            if (resultState == 1) return@schedule
            try {
                delayTask.execute(this@RaceHelper)
            } catch (e: Exception) {
                lock.withLock {
                    if (++exceptionState == 2) {
                        // When the delayed task's failure is the second one, it is reported as a
                        // QUIC timeout with the original error as its cause.
                        val exception = QuicTimeoutRetryException(ErrorCode.QUIC_TIMEOUT)
                        exception.initCause(e)
                        result = ResultTask.withException(exception)
                        condition.signal()
                    }
                }
            }
        }, delay, TimeUnit.MILLISECONDS)

        try {
            lock.withLock {
                // Skips waiting if a result or both failures arrived before the lock was taken, so
                // an earlier signal is not missed.
                if (resultState != 1 && exceptionState != 2) {
                    condition.await(timeout, TimeUnit.MILLISECONDS)
                }
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw InterruptedIOException()
        } finally {
            // Runs on every exit, so a helper can race only once unless `executor` supplies a new
            // service.
            executor.shutdown()
        }
        // If the timeout passed with neither a result nor two failures, this is still
        // `ResultTask.EMPTY`.
        return result
    }
}
