package com.heytap.common.interfaces

/**
 * Same type as DeviceInfo.
 */
typealias IAppInfo = com.heytap.common.device.DeviceInfo
