package com.heytap.common.a

typealias o = com.heytap.common.bean.CallTimeStat
