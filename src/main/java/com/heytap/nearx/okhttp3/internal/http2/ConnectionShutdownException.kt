package com.heytap.nearx.okhttp3.internal.http2

import java.io.IOException

/** The connection is shut down and takes no new streams. */
class ConnectionShutdownException : IOException()
