package com.heytap.nearx.okhttp3.internal.connection

/** The TLS configurations a connection attempt may use (the type ResultTask.execute takes). */
class ConnectionSpecSelector
