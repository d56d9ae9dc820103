package com.heytap.common.api

typealias HttpService = com.heytap.common.request.IRequestHandler
