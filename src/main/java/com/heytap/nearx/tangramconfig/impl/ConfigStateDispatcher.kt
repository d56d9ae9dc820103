package com.heytap.nearx.tangramconfig.impl

typealias ConfigStateDispatcher = com.heytap.nearx.tangramconfig.convert.ConfigNotifier
