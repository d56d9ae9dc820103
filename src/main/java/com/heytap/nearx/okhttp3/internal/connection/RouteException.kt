package com.heytap.nearx.okhttp3.internal.connection

import java.io.IOException

/** Connecting failed: no exchange was started, so the request may go again on another route. */
class RouteException(val lastConnectException: IOException) : RuntimeException(lastConnectException)
