package com.heytap.nearx.tangramconfig.network

import com.heytap.nearx.tangramconfig.http.HttpClient
import com.heytap.nearx.tangramconfig.http.HttpRequest
import com.heytap.nearx.tangramconfig.http.HttpResponse

typealias CloudClient = HttpClient
typealias Request = HttpRequest
typealias RequestInfo = HttpRequest
typealias Response = HttpResponse
typealias ResponseInfo = HttpResponse
