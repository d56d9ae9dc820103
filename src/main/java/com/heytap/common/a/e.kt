package com.heytap.common.a

typealias e = com.heytap.common.bean.DnsType
