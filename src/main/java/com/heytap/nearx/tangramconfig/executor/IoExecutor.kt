package com.heytap.nearx.tangramconfig.executor

import com.heytap.nearx.tangramconfig.reactive.ExecutorHolder

typealias IoExecutor = ExecutorHolder
typealias Executors2 = ExecutorHolder
