package com.heytap.nearx.okhttp.extension.util

import com.heytap.common.interfaces.IUrlParse

/** The URL parser service the SDK registers; URLs are parsed by the client's HttpUrl. */
class HttpUrlParse : IUrlParse
