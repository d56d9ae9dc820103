package com.heytap.common.device

/** App and device facts for statistics and the DNS server. */
interface DeviceInfo {
    fun getPackageName(): String

    fun getVersionName(): String

    fun getModel(): String

    fun getBrand(): String

    /** "WIFI", "MOBILE", "OTHER" or "NONE". */
    fun getNetworkType(): String

    /** Name of the mobile network operator, "" if none. */
    fun getIsp(): String

    fun getDeviceModel(): String = getModel()

    fun getCarrierName(): String? = getIsp()
}
