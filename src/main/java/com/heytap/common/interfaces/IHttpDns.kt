package com.heytap.common.interfaces

typealias IHttpDns = HttpDnsApi
