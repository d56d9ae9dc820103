/*
 * Keeps the app and device facts fixed after construction, except for the region code, and hands
 * them out through getter methods. The region code is volatile, so a setRegionCode call on one
 * thread is seen by readers on other threads. The Android version is not stored; it is read from
 * the running system on each call.
 */
package com.heytap.nearx.tangramconfig.info

import android.os.Build

/** Conditions the server matches configs against; one object from the Builder to the update checker. */
class ClientConfig(
    private val channelId: String,
    @Volatile private var regionCode: String,
    private val packageName: String,
    private val versionCode: Int,
    private val romVersion: String,
    private val model: String,
    private val brand: String,
    private val appVersionName: String = "",
    private val buildNumber: Int = 0,
    private val customParams: MutableMap<String, String> = mutableMapOf(),
    private val deviceId: String = "",
    private val screenWidth: Int = 0,
    private val screenHeight: Int = 0
) {
    fun regionCode() = regionCode
    fun setRegionCode(regionCode: String) {
        this.regionCode = regionCode
    }

    fun channelId() = channelId
    fun packageName() = packageName
    fun versionCode() = versionCode
    fun buildNumber() = buildNumber
    fun versionName() = appVersionName
    fun model() = model
    fun platformBrand() = brand
    fun platformOsVersion() = romVersion
    fun platformAndroidVersion() = Build.VERSION.SDK_INT.toString()
    fun resolutionWidth() = screenWidth
    fun resolutionHeight() = screenHeight
    /**
     * These two are constants: an empty ADG model and preview 0 for every client.
     */
    fun adgModel() = ""
    fun preview() = 0
    fun customParams(): Map<String, String> = customParams
    /**
     * Only these two headers are sent. The device ID is an empty string unless the caller passes
     * one.
     */
    fun headerParams(): Map<String, String> = mapOf("X-PkgName" to packageName, "X-DeviceId" to deviceId)
    /**
     * This is the same map object that customParams() returns, so a later change to the map passed
     * in shows through all three getters.
     */
    fun extraParams(): Map<String, String> = customParams
    fun retryParams(): Map<String, String> = customParams

    /** Short tag naming this client in logs. */
    fun clientTag() = "$packageName($versionCode)/$channelId/$regionCode"

    override fun toString() =
        "ClientConfig(channel=$channelId, region=$regionCode, package=$packageName, version=$versionCode($appVersionName), " +
            "build=$buildNumber, rom=$romVersion, model=$model, brand=$brand, screen=${screenWidth}x$screenHeight, custom=$customParams)"
}
