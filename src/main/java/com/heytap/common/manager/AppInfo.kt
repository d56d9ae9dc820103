/*
 * Alias naming DeviceInfoProvider as AppInfo.
 */
package com.heytap.common.manager

typealias AppInfo = com.heytap.common.util.DeviceInfoProvider
