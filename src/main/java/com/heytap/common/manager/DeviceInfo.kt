package com.heytap.common.manager

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.util.DeviceInfoProvider

/** The client's device info component. */
class DeviceInfo(
    context: Context,
    logger: Logger,
    heyTapId: String,
    allUseGlsbKey: Boolean,
    sp: SharedPreferences
) : com.heytap.common.device.DeviceInfo by DeviceInfoProvider(context, logger)
