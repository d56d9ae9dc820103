package com.heytap.common.api

typealias RequestHeaderProvider = com.heytap.common.interfaces.RequestHeaderHandler
