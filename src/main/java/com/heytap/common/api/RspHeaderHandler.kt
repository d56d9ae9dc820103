package com.heytap.common.api

typealias RspHeaderHandler = com.heytap.common.interfaces.ResponseHeaderHandler
