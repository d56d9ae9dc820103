package com.heytap.nearx.tangramconfig.proxy

typealias ParameterHandler<T> = com.heytap.nearx.tangramconfig.handler.ParameterHandler<T>
