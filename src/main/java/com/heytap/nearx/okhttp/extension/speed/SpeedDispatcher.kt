/*
 * Gives callers one place to configure network speed limits and speed measurement. Every setter
 * checks its argument, then writes it into the shared SpeedManager, and the percentage setters
 * also ask the SpeedDetector to refresh its full-speed baseline. Fixed-speed and percentage limits
 * overwrite each other in SpeedManager, so whichever setter runs last decides the mode.
 */
package com.heytap.nearx.okhttp.extension.speed

import com.heytap.common.listener.SpeedListener
import java.util.concurrent.TimeUnit

/**
 * @des 网络测速分发器,为限速和计速提供统一接口
 */
class SpeedDispatcher(speedManager: SpeedManager) {

    /**
     * Only stored and read back by the enableSpeedLimit overloads here; the request and response
     * wrappers check speedManager, not this flag.
     */
    private var enableSpeedLimit: Boolean = false
    internal val speedManager: SpeedManager = speedManager
    /**
     * Built on the same SpeedManager this dispatcher holds, so the limits set here and the speeds
     * measured there meet in one object.
     */
    val speedDetector: SpeedDetector = SpeedDetector(null, 1L, speedManager)

    /**
     * 设置是否开启限速,默认关闭限速
     *
     * @param enable true-打开限速,false-关闭限速
     */
    fun enableSpeedLimit(enable: Boolean) {
        this.enableSpeedLimit = enable
    }

    /**
     * 查看状态是否开启限速
     *
     * @return 是否开启限速
     */
    fun enableSpeedLimit(): Boolean {
        return this.enableSpeedLimit
    }

    /**
     * 注册网速测量监听
     * @param listener 测速监听器
     * @param intervalSeconds  测量周期
     * @param unit 测量周期的时间单位
     */
    fun registerSpeedListener(listener: SpeedListener, intervalSeconds: Int, unit: TimeUnit): Boolean {
        require(intervalSeconds > 0) { "sample ratio must larger than 0" }
        // intervalSeconds is counted in unit: 2 with SECONDS becomes 2000, while 2 with
        // MILLISECONDS stays 2.
        val ms: Long = TimeUnit.MILLISECONDS.convert(intervalSeconds.toLong(), unit)
        return speedDetector.registerSpeedListener(listener, ms)
    }

    /**
     * 取消网速测量
     */
    fun unregisterSpeedListener() {
        speedDetector.unregisterSpeedListener()
    }

    /**
     * 设置下载实时速度上限,即最大速度,设置为0表示无限流
     *
     * @param speed 速度
     */
    fun setDownSpeedUpperBound(speed: Long) {
        require(speed >= 0) { "speed must be lager than 0" }
        speedManager.setDownSpeed(speed)
        // Resets the download percentage to 1.0, which undoes any earlier setDownSpeedLimit; 0
        // passes the check above.
        speedManager.setDownLimit(1.0)
    }

    /**
     * 设置上传实时速度上限,即最大速度,设置为0表示无限流
     *
     * @param speed 速度
     */
    fun setUpSpeedUpperBound(speed: Long) {
        require(speed >= 0) { "speed must be lager than 0" }
        speedManager.setUpSpeed(speed)
        speedManager.setUpLimit(1.0)
    }

    /**
     * 根据运行时网速计算,设置下载限速速度上限,参数为百分比
     *
     * @param downPercentage 下载网速百分比
     */
    fun setDownSpeedLimit(downPercentage: Double) {
        require(downPercentage > 0.0 && downPercentage <= 1.0) { "Percentage must be between 0~1" }
        speedManager.setDownLimit(downPercentage)
        // Clears any fixed speed from setDownSpeedUpperBound so that the percentage governs; the
        // check rejects 0 but accepts exactly 1.0.
        speedManager.setDownSpeed(0)
        // With no base value, the detector works out the full download speed itself; the overload
        // below passes baseFullDownSpeed instead.
        speedDetector.updateFullDownSpeed()
    }

    /**
     * 设置限速上限,参数为百分比
     *
     * @param downPercentage 下载网速百分比
     * @param baseFullDownSpeed 基本上限速
     */
    fun setDownSpeedLimit(downPercentage: Double, baseFullDownSpeed: Long) {
        require(downPercentage > 0.0 && downPercentage <= 1.0) { "Percentage must be between 0~1" }
        speedManager.setDownLimit(downPercentage)
        speedManager.setDownSpeed(0)
        speedDetector.updateFullDownSpeed(baseFullDownSpeed)
    }

    /**
     * 根据运行时网速计算,设置上传限速速度上限,参数为百分比
     *
     * @param upPercentage 上传网速百分比
     */
    fun setUpSpeedLimit(upPercentage: Double) {
        require(upPercentage > 0.0 && upPercentage <= 1.0) { "Percentage must be between 0~1" }
        speedManager.setUpLimit(upPercentage)
        speedManager.setUpSpeed(0)
        speedDetector.updateFullUpSpeed()
    }

    /**
     * 设置上传限速速度上限,参数为百分比
     */
    fun setUpSpeedLimit(upPercentage: Double, baseFullUpSpeed: Long) {
        require(upPercentage > 0.0 && upPercentage <= 1.0) { "Percentage must be between 0~1" }
        speedManager.setUpLimit(upPercentage)
        speedManager.setUpSpeed(0)
        speedDetector.updateFullUpSpeed(baseFullUpSpeed)
    }

    /**
     * 设置下载限速速度下限
     *
     * @param downSpeed 每秒下载字节数
     */
    fun setDownSpeedLowerBound(downSpeed: Long) {
        // Unlike the upper bounds, 0 is rejected here, so a lower bound cannot be cleared through
        // this method.
        require(downSpeed > 0) { "speed must be lager than 0" }
        speedManager.setMinDownSpeed(downSpeed)
    }

    /**
     * 设置上传限速速度下限
     *
     * @param upSpeed 每秒上传字节数
     */
    fun setUpSpeedLowerBound(upSpeed: Long) {
        require(upSpeed > 0) { "speed must be lager than 0" }
        speedManager.setMinUpSpeed(upSpeed)
    }
}
