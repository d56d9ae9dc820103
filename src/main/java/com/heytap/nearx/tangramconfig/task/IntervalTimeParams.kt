package com.heytap.nearx.tangramconfig.task

/**
 * @ProjectName: TangramConfig
 * @Description: 间隔多久请求参数
 */
data class IntervalTimeParams(
    var decentralizedSwitch: Long = 0,
    var intervalRandom: Long = 0,
    var maxInterval: Long = 0,
    var discreteTime1: Long = 0,
    var discreteTime2: Long = 0
)
