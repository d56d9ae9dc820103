package com.heytap.nearx.taphttp

import com.heytap.common.Logger
import com.heytap.common.bean.DnsType
import com.heytap.common.bean.LookupResult
import com.heytap.common.interceptor.LookupInterceptor
import com.heytap.nearx.okhttp.extension.DnsStub
import com.heytap.nearx.okhttp3.Dns
import com.heytap.nearx.taphttp.core.HeyCenter
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.httpdns.IpInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeyCenterLookupTest {
    private fun ip(last: Int) = InetAddress.getByAddress(byteArrayOf(127, 0, 0, last.toByte()))

    @Test
    fun dnsStubResolvesThroughInterceptorsThenLocalDns() {
        val trail = mutableListOf<String>()
        val center = HeyCenter(RuntimeEnvironment.getApplication(), Logger())
        center.addLookupInterceptors(object : LookupInterceptor {
            override fun intercept(chain: LookupInterceptor.Chain): LookupResult {
                trail += "pass:" + chain.request().address().host()
                return chain.proceed(chain.request())
            }
        })
        center.addLookupInterceptors(object : LookupInterceptor {
            override fun intercept(chain: LookupInterceptor.Chain): LookupResult {
                val host = chain.request().address().host()
                if (host == "local.test") return chain.proceed(chain.request())
                trail += "answer:$host"
                val list = if (host == "none.test") mutableListOf() else mutableListOf(
                    IpInfo(host, DnsType.TYPE_HTTP.value(), inetAddressList = CopyOnWriteArrayList(listOf(ip(2), ip(3))))
                )
                return LookupResult.Builder().ipList(list).build()
            }
        })
        val stub = DnsStub(center, Dns { trail += "local:$it"; mutableListOf(ip(1)) })

        assertEquals(listOf(ip(2), ip(3)), stub.lookup("http.test"))
        assertEquals(DnsType.TYPE_HTTP.value(), stub.dnsLookupType())
        assertEquals(listOf(ip(1)), stub.lookup("local.test"))
        assertEquals(DnsType.TYPE_LOCAL.value(), stub.dnsLookupType())
        assertEquals(emptyList<InetAddress>(), stub.lookup("none.test"))
        assertEquals(
            listOf("pass:http.test", "answer:http.test", "pass:local.test", "local:local.test", "pass:none.test", "answer:none.test"),
            trail
        )
    }
}
