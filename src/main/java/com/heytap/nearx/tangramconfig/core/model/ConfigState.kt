package com.heytap.nearx.tangramconfig.core.model

typealias ConfigState = com.heytap.nearx.tangramconfig.task.handler.DownloadResult
