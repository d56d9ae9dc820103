/*
 * Alias naming DeviceInfo as IDeviceInfo.
 */
package com.heytap.common.interfaces

typealias IDeviceInfo = com.heytap.common.device.DeviceInfo
