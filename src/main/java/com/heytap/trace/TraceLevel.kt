package com.heytap.trace

/** How much of a request a trace span records: nothing, timings only, host, url without query, full url. */
enum class TraceLevel { NONE, DEFAULT, HOST, URI, FULL }
