package com.heytap.nearx.tangramconfig.config

typealias ClientConfig = com.heytap.nearx.tangramconfig.info.ClientConfig
