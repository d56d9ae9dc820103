/*
 * Alias naming DeviceInfo as DeviceResource.
 */
package com.heytap.common.interfaces

typealias DeviceResource = com.heytap.common.device.DeviceInfo
