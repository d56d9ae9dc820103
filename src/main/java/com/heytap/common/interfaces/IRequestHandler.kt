package com.heytap.common.interfaces

typealias IRequestHandler = com.heytap.common.request.IRequestHandler
