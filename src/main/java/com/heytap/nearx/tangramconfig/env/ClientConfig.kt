package com.heytap.nearx.tangramconfig.env

typealias ClientConfig = com.heytap.nearx.tangramconfig.info.ClientConfig
