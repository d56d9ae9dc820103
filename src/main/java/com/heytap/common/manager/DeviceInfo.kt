package com.heytap.common.manager

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.util.DeviceInfoProvider

/** The client's device info component; [heyTapId] identifies the device, [sp] holds the client's prefs. */
class DeviceInfo(
    context: Context,
    logger: Logger,
    val heyTapId: String,
    val allUseGlsbKey: Boolean,
    val sp: SharedPreferences
) : com.heytap.common.device.DeviceInfo by DeviceInfoProvider(context, logger)
