package com.heytap.nearx.tangramconfig.net

typealias HttpClient = com.heytap.nearx.tangramconfig.http.HttpClient
