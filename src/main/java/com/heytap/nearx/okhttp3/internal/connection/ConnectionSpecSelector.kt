package com.heytap.nearx.okhttp3.internal.connection

/** The TLS configurations a connection attempt may use, in order (Square's specs). */
class ConnectionSpecSelector(val connectionSpecs: List<okhttp3.ConnectionSpec>)
