package com.heytap.common.core

typealias CoreCenter = com.heytap.common.interfaces.HttpDnsApi
