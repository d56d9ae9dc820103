/*
 * Each pass of the loop creates a fresh StreamAllocation for the current request and passes the
 * request down the chain. The response is returned, or the request is retried after a recoverable
 * failure, or it is replaced by a follow-up. RetryStub decides evictions and whether retries and
 * redirects are allowed, and builds the 389/399 retry request. Only follow-ups count toward the
 * cap of 20; retries after failures do not.
 */
package com.heytap.nearx.okhttp3.internal.http

import com.heytap.nearx.okhttp.extension.RetryStub
import com.heytap.nearx.okhttp3.Address
import com.heytap.nearx.okhttp3.Interceptor
import com.heytap.nearx.okhttp3.RealCall
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.internal.connection.RouteException
import com.heytap.nearx.okhttp3.internal.connection.StreamAllocation
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

/** Runs each attempt of the call, recovers from connection failures and follows redirects and 389/399 retries. */
class RetryAndFollowUpInterceptor internal constructor(private val call: RealCall) : Interceptor {
    private val client = call.client

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        var followUps = 0
        while (true) {
            // Keyed by the URL and network type of the request sent now, so a redirect to another
            // host gets its own address.
            val sa = StreamAllocation(client, call, call.eventListener, Address(request.url, request.networkType()))
            sa.eventListener.newSteam(call)
            val response = try {
                chain.proceed(request)
            } catch (e: RouteException) {
                RetryStub.evictWhenException(e, client, sa)
                // A route failure came before anything was sent, so sendStarted is false; the last
                // connect exception is the one thrown.
                if (!recover(e.lastConnectException, chain, request, false)) throw e.lastConnectException
                continue
            } catch (e: IOException) {
                RetryStub.evictWhenException(e, client, sa)
                sa.route?.let { call.failedRoutes += it.socketAddress } // a new connection failed its first exchange
                // sendStarted is true here, so a socket timeout is not retried.
                if (!recover(e, chain, request, true)) throw e
                continue
            }
            RetryStub.evictWhenServerError(response, client, sa)
            // A null follow-up means the response is final.
            val followUp = followUp(response, sa) ?: return response
            // The replaced response's body is closed before the next attempt.
            response.body?.close()
            // Counted before checking, so the 21st follow-up throws and a redirect loop fails
            // instead of repeating.
            if (++followUps > MAX_FOLLOW_UPS) throw ProtocolException("Too many follow-up requests: $followUps")
            request = followUp
        }
    }

    private fun recover(e: IOException, chain: Interceptor.Chain, request: Request, sendStarted: Boolean): Boolean {
        // Checked first: with retries off for this request, no exception is recovered.
        if (!RetryStub.retryOnConnectionFailure(request, client)) return false
        // ProtocolException and peer verification errors never retry; a timeout retries only
        // before sending; a handshake error retries unless a certificate error caused it; other
        // IOExceptions retry.
        val recoverable = when (e) {
            is ProtocolException, is SSLPeerUnverifiedException -> false
            is InterruptedIOException -> e is SocketTimeoutException && !sendStarted
            is SSLHandshakeException -> e.cause !is CertificateException
            else -> true
        }
        // A recoverable error still needs another route or RetryStub's approval.
        return recoverable && (call.hasMoreRoutes() || RetryStub.canRecover(client.heyCenter, chain, e))
    }

    private fun followUp(response: Response, sa: StreamAllocation): Request? = when (response.code) {
        // 389 and 399 are not standard statuses; RetryStub builds the retry from the route and
        // response, and a null from it returns the response.
        389, 399 -> RetryStub.buildRetryRequest(client.heyCenter, sa, sa.connection()?.route(), response)
        300, 301, 302, 303, 307, 308 -> redirect(response)
        else -> null
    }

    private fun redirect(response: Response): Request? {
        val request = response.request
        if (!RetryStub.followRedirects(request, client)) return null
        // A missing or unresolvable Location stops following, and the redirect response is
        // returned.
        val url = response.header("Location")?.let { request.url.resolve(it) } ?: return null
        // A scheme change, such as https to http, needs followSslRedirects.
        if (url.scheme != request.url.scheme && !RetryStub.followSslRedirects(request, client)) return null
        val builder = request.newBuilder().url(url)
        // Except for GET, HEAD and 307/308, the follow-up is a bodyless GET and drops the body
        // headers; a POST answered with 302 is resent as GET.
        if (request.method != "GET" && request.method != "HEAD" && response.code != 307 && response.code != 308) {
            builder.method("GET", null).removeHeader("Transfer-Encoding").removeHeader("Content-Length")
                .removeHeader("Content-Type")
        }
        // Authorization and the request's ip are cleared when the host changes.
        if (url.host != request.url.host) builder.removeHeader("Authorization").ip(null)
        return builder.build()
    }

    private companion object {
        const val MAX_FOLLOW_UPS = 20
    }
}
