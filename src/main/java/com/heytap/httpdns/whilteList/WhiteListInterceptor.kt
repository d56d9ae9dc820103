package com.heytap.httpdns.whilteList

import com.heytap.common.Logger
import com.heytap.common.bean.LookupResult
import com.heytap.common.interceptor.LookupInterceptor

/** Marks the lookup of a white-listed host for HTTP DNS, asking the server's list first when it is due. */
class WhiteListInterceptor(private val whiteList: WhiteListManager, private val logger: Logger) : LookupInterceptor {
    override fun intercept(chain: LookupInterceptor.Chain): LookupResult {
        val request = chain.request()
        if (whiteList.needRefresh()) whiteList.refresh()
        request.inWhiteList = whiteList.isInWhiteList(request.address().host())
        logger.debug("WhiteListInterceptor", "${request.address().host()} in white list: ${request.inWhiteList}")
        return chain.proceed(request)
    }
}
