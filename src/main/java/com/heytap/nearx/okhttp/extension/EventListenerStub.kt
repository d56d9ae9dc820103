/*
 * Fans each okhttp call-lifecycle event out to up to six optional sinks: a wrapped EventListener,
 * an EventDispatcher, a CallTrackHelper, an OldCallTrackHelper, a HubbleCallBinder and a
 * WeakNetDetect. Every sink is null-checked before use, so a missing statHelper or dispatcher just
 * drops those deliveries. Within an event the order is super first, then the wrapped listener, the
 * dispatcher, trackHelper, hubbleCallBinder, oldTrackHelper and weakNetDetect, though many events
 * skip some sinks. Extra public methods (log, race*, streamFailed, tryRequest, retryCount) are not
 * EventListener callbacks. tryRequest and retryCount share triedRoutes to count attempts per
 * route.
 */
package com.heytap.nearx.okhttp.extension

import com.heytap.common.EventType
import com.heytap.common.c.EventDispatcher
import com.heytap.common.event.EventSource
import com.heytap.nearx.okhttp.extension.hubble.HubbleCallBinder
import com.heytap.nearx.okhttp.extension.hubble.weaknet.WeakNetDetectManager
import com.heytap.nearx.okhttp.extension.track.CallTrackHelper
import com.heytap.nearx.okhttp.extension.track.OldCallTrackHelper
import com.heytap.nearx.okhttp.extension.util.RequestExtFunc
import com.heytap.nearx.okhttp.extension.weaknetdetect.WeakNetDetect
import com.heytap.nearx.okhttp.extension.weaknetdetect.WeakNetSendUtil
import com.heytap.nearx.okhttp3.Call
import com.heytap.nearx.okhttp3.Connection
import com.heytap.nearx.okhttp3.EventListener
import com.heytap.nearx.okhttp3.Handshake
import com.heytap.nearx.okhttp3.Protocol
import com.heytap.nearx.okhttp3.Request
import com.heytap.nearx.okhttp3.Response
import com.heytap.nearx.okhttp3.Route
import com.heytap.nearx.taphttp.statitics.HttpStatHelper
import com.heytap.nearx.taphttp.statitics.bean.ExtraTime
import org.jetbrains.annotations.NotNull
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class EventListenerStub(
    private val eventListener: EventListener?,
    val statHelper: HttpStatHelper?, private val dispatcher: EventDispatcher?
) : EventListener() {
    /**
     * These four helpers have no initializer here and are assigned once in the init block below;
     * each is null whenever statHelper is null.
     */
    private val trackHelper: CallTrackHelper?
    private val oldTrackHelper: OldCallTrackHelper?
    private val hubbleCallBinder: HubbleCallBinder?
    private val weakNetDetect: WeakNetDetect?
    private var tlsTime: Long = 0
    private var dnsTime: Long = 0
    private var connectTime: Long = 0
    private var requestTime: Long = 0
    private var responseHeaderTime: Long = 0
    /**
     * Holds each distinct Route seen by tryRequest; the per-route attempt count lives in the
     * mutable retryCount of the stored Route instance, not in this set.
     */
    private var triedRoutes = LinkedHashSet<Route>()
    private var extraTime = ExtraTime()

    // Wraps the call in the form expected by the dispatcher
    private fun toEventSource(call: Call): EventSource {
        return CallEventSource(call)
    }

    /**
     * Success path of a call; the hubble binder learns only that the call succeeded, with no call
     * or timing passed.
     */
    override fun callEnd(@NotNull call: Call) {
        super.callEnd(call)
        if (null != eventListener) {
            eventListener.callEnd(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.CALL_END, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.callEnd(call)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onCallSuc()
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.callEnd(call)
        }
        if (null != weakNetDetect) {
            weakNetDetect.callEnd(call)
        }
    }

    /**
     * Runs at construction, after the property initializers above it. All four helpers share the
     * same statHelper, and each check is made once, so later changes to the hubble or weak-net
     * switches do not affect an existing stub.
     */
    init {
        trackHelper = if (statHelper != null) CallTrackHelper(statHelper) else null
        oldTrackHelper = if (statHelper != null) OldCallTrackHelper(statHelper) else null
        // The safe call plus "== true" means a null manager from getInstance or a closed hubble
        // switch both leave hubbleCallBinder null, and every later hubble callback is skipped.
        hubbleCallBinder =
            if (statHelper != null && WeakNetDetectManager.getInstance(statHelper.getLogger())
                    ?.isHubbleOpen() == true
            ) HubbleCallBinder(
                statHelper
            ) else null
        // WeakNetDetect exists only when statHelper is present and WeakNetSendUtil.isSupportDetect
        // is true at construction time.
        weakNetDetect =
            if (statHelper != null && WeakNetSendUtil.isSupportDetect) WeakNetDetect(statHelper
            ) else null
    }

    /**
     * The failure counterpart of callEnd; the IOException is passed to every sink, including the
     * dispatcher as an extra argument after the event source.
     */
    override fun callFailed(@NotNull call: Call, @NotNull ioe: IOException) {
        super.callFailed(call, ioe)
        if (null != eventListener) {
            eventListener.callFailed(call, ioe)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.CALL_FAILED, toEventSource(call), ioe)
        }
        if (null != trackHelper) {
            trackHelper.callFailed(call, ioe)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onCallFailed(call, ioe)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.callFailed(call, ioe)
        }
        if (null != weakNetDetect) {
            weakNetDetect.callFailed(call, ioe)
        }
    }

    /**
     * Unlike callEnd and callFailed, weakNetDetect is not told about the call start.
     */
    override fun callStart(@NotNull call: Call) {
        super.callStart(call)
        if (null != eventListener) {
            eventListener.callStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.CALL_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.callStart(call)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onCallStart()
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.callStart(call)
        }
    }

    override fun connectEnd(
        @NotNull call: Call, @NotNull inetSocketAddress: InetSocketAddress,
        @NotNull proxy: Proxy, protocol: Protocol?
    ) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol)
        if (null != eventListener) {
            eventListener.connectEnd(call, inetSocketAddress, proxy, protocol)
        }
        // The URL string is built on every connectEnd, even when no dispatcher exists to use it.
        val url = call.request().url.toString()
        if (null != dispatcher) {
            // A null protocol is sent as a bare Any() object, so the dispatcher always gets
            // address, proxy, protocol and URL after the source.
            dispatcher.dispatch(EventType.CONNECTION_END, toEventSource(call),
                    inetSocketAddress, proxy, protocol ?: Any(), url)
        }
        if (null != trackHelper) {
            trackHelper.connectEnd(call, inetSocketAddress, proxy, protocol)
        }

        if (null != hubbleCallBinder) {
            hubbleCallBinder.onConnectSuc()
        }

        if (null != oldTrackHelper) {
            oldTrackHelper.connectEnd(call, inetSocketAddress, proxy, protocol)
        }
        if (null != weakNetDetect) {
            // weakNetDetect gets only the call and protocol, not the address or proxy.
            weakNetDetect.connectEnd(call, protocol)
        }
    }

    override fun connectFailed(
        @NotNull call: Call, @NotNull inetSocketAddress: InetSocketAddress,
        @NotNull proxy: Proxy, protocol: Protocol?, @NotNull ioe: IOException
    ) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        if (null != eventListener) {
            eventListener.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }
        // The dispatcher event carries address, proxy and the exception but not the protocol,
        // unlike connectEnd.
        if (null != dispatcher) {
            dispatcher.dispatch(
                EventType.CONNECTION_FAILED, toEventSource(call), inetSocketAddress, proxy, ioe)
        }
        if (null != trackHelper) {
            trackHelper.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onConnectFail()
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.connectFailed(call, inetSocketAddress, proxy, protocol, ioe)
        }
        if (null != weakNetDetect) {
            weakNetDetect.connectFailed(call, ioe, protocol)
        }
    }

    /**
     * Socket-level completion reaches only the wrapped listener, trackHelper and weakNetDetect; no
     * dispatcher, hubble or old-helper event is sent.
     */
    override fun connectSocketEnd(
        @NotNull call: Call, @NotNull inetSocketAddress: InetSocketAddress,
        @NotNull proxy: Proxy
    ) {
        super.connectSocketEnd(call, inetSocketAddress, proxy)
        if (null != eventListener) {
            eventListener.connectSocketEnd(call, inetSocketAddress, proxy)
        }
        if (null != trackHelper) {
            trackHelper.connectSocketEnd(call, inetSocketAddress, proxy)
        }
        if (null != weakNetDetect) {
            weakNetDetect.connectSocketEnd(call)
        }
    }

    /**
     * The hubble binder and weakNetDetect both receive the target address here, while the old
     * helper and trackHelper also get the proxy.
     */
    override fun connectStart(
        @NotNull call: Call, @NotNull inetSocketAddress: InetSocketAddress,
        @NotNull proxy: Proxy
    ) {
        super.connectStart(call, inetSocketAddress, proxy)
        if (null != eventListener) {
            eventListener.connectStart(call, inetSocketAddress, proxy)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(
                EventType.CONNECTION_START, toEventSource(call), inetSocketAddress, proxy)
        }
        if (null != trackHelper) {
            trackHelper.connectStart(call, inetSocketAddress, proxy)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onConnectStart(call, inetSocketAddress)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.connectStart(call, inetSocketAddress, proxy)
        }
        if (null != weakNetDetect) {
            weakNetDetect.connectStart(call, inetSocketAddress)
        }
    }

    override fun connectionAcquired(@NotNull call: Call, @NotNull connection: Connection) {
        super.connectionAcquired(call, connection)
        if (null != eventListener) {
            eventListener.connectionAcquired(call, connection)
        }
        if (null != dispatcher) {
            // The dispatcher gets the acquired connection's route socket address, falling back as
            // written when socketAddress() returns null.
            dispatcher.dispatch(EventType.CONNECTION_ACQUIRED, toEventSource(call), connection.route().socketAddress() ?: "")
        }
        if (null != trackHelper) {
            trackHelper.connectionAcquired(call, connection)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.connectionAcquired(call, connection)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.connectionAcquired(call, connection)
        }
        if (null != weakNetDetect) {
            weakNetDetect.connectionAcquired(call, connection)
        }
    }

    /**
     * Release is reported only to the wrapped listener, the dispatcher (with the whole connection)
     * and trackHelper.
     */
    override fun connectionReleased(@NotNull call: Call, @NotNull connection: Connection) {
        super.connectionReleased(call, connection)
        if (null != eventListener) {
            eventListener.connectionReleased(call, connection)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.CONNECTION_RELEASED, toEventSource(call), connection)
        }
        if (null != trackHelper) {
            trackHelper.connectionReleased(call, connection)
        }
    }

    /**
     * The resolved address list goes to every sink; hubble and weakNetDetect receive only the
     * list, not the domain name.
     */
    override fun dnsEnd(
        @NotNull call: Call, @NotNull domainName: String,
        @NotNull inetAddressList: List<InetAddress>
    ) {
        super.dnsEnd(call, domainName, inetAddressList)
        if (null != eventListener) {
            eventListener.dnsEnd(call, domainName, inetAddressList)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.DNS_END, toEventSource(call), domainName, inetAddressList)
        }
        if (null != trackHelper) {
            trackHelper.dnsEnd(call, domainName, inetAddressList)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onDnsEnd(inetAddressList)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.dnsEnd(call, domainName, inetAddressList)
        }
        if (null != weakNetDetect) {
            weakNetDetect.dnsEnd(call, inetAddressList)
        }
    }

    /**
     * weakNetDetect is not told when DNS starts, only when it ends.
     */
    override fun dnsStart(@NotNull call: Call, @NotNull domainName: String) {
        super.dnsStart(call, domainName)
        if (null != eventListener) {
            eventListener.dnsStart(call, domainName)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.DNS_START, toEventSource(call), domainName)
        }
        if (null != trackHelper) {
            trackHelper.dnsStart(call, domainName)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onDnsStart(call)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.dnsStart(call, domainName)
        }
    }

    /**
     * The three log overloads forward only to trackHelper and do nothing when statHelper was null;
     * they differ only in which timeouts and protocol they pass.
     */
    fun log(connectTimeout: Int, retryCount: Int, route: Route?) {
        if (null != trackHelper) {
            trackHelper.log(connectTimeout, retryCount, route)
        }
    }

    fun log(protocol: String, readTimeout: Int, writeTimeout: Int, retryCount: Int, route: Route?) {
        if (null != trackHelper) {
            trackHelper.log(protocol, readTimeout, writeTimeout, retryCount, route)
        }
    }

    fun log(protocol: String, connectTimeout: Int, retryCount: Int, route: Route?) {
        if (null != trackHelper) {
            trackHelper.log(protocol, connectTimeout, retryCount, route)
        }
    }

    /**
     * Overrides the base callback under its spelling newSteam; no dispatcher or hubble event is
     * sent for it.
     */
    override fun newSteam(@NotNull call: Call) {
        super.newSteam(call)
        if (eventListener != null) {
            eventListener.newSteam(call)
        }
        if (trackHelper != null) {
            trackHelper.newSteam(call)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.newSteam(call)
        }
        if (null != weakNetDetect) {
            weakNetDetect.newSteam(call)
        }
    }

    /**
     * The race* methods are not EventListener callbacks and must be called directly; apart from
     * raceTcpResult they forward only to trackHelper.
     */
    fun raceQuicResult(call: Call, success: Boolean, throwable: Throwable?) {
        if (null != trackHelper) {
            trackHelper.raceQuicResult(call, success, throwable)
        }
    }

    fun raceQuicStart(call: Call, connectTimeout: Int) {
        if (null != trackHelper) {
            trackHelper.raceQuicStart(call, connectTimeout)
        }
    }

    fun raceStart(call: Call) {
        if (null != trackHelper) {
            trackHelper.raceStart(call)
        }
    }

    /**
     * tcpConnTime goes only to weakNetDetect; trackHelper gets the protocol instead, and
     * weakNetDetect gets neither protocol nor throwable.
     */
    fun raceTcpResult(call: Call, success: Boolean, throwable: Throwable?, protocol: Protocol?, tcpConnTime: Long) {
        if (null != trackHelper) {
            trackHelper.raceTcpResult(call, success, throwable, protocol)
        }
        if (null != weakNetDetect) {
            weakNetDetect.raceTcpResult(call, success, tcpConnTime)
        }
    }

    fun raceTcpStart(call: Call) {
        if (null != trackHelper) {
            trackHelper.raceTcpStart(call)
        }
    }

    /**
     * The byte count reaches the dispatcher, trackHelper and oldTrackHelper.
     */
    override fun requestBodyEnd(@NotNull call: Call, byteCount: Long) {
        super.requestBodyEnd(call, byteCount)
        if (null != eventListener) {
            eventListener.requestBodyEnd(call, byteCount)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.REQUEST_BODY_END, toEventSource(call), byteCount)
        }
        if (null != trackHelper) {
            trackHelper.requestBodyEnd(call, byteCount)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.requestBodyEnd(call, byteCount)
        }
    }

    override fun requestBodyStart(@NotNull call: Call) {
        super.requestBodyStart(call)
        if (null != eventListener) {
            eventListener.requestBodyStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.REQUEST_BODY_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.requestBodyStart(call)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.requestBodyStart(call)
        }
    }

    /**
     * Request completion goes only to the wrapped listener and trackHelper.
     */
    override fun requestEnd(@NotNull call: Call, isSuccess: Boolean) {
        super.requestEnd(call, isSuccess)
        if (null != eventListener) {
            eventListener.requestEnd(call, isSuccess)
        }
        if (null != trackHelper) {
            trackHelper.requestEnd(call, isSuccess)
        }
    }

    /**
     * The full Request is attached to the dispatcher event.
     */
    override fun requestHeadersEnd(@NotNull call: Call, @NotNull request: Request) {
        super.requestHeadersEnd(call, request)
        if (null != eventListener) {
            eventListener.requestHeadersEnd(call, request)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.REQUEST_HEADER_END, toEventSource(call), request)
        }
        if (null != trackHelper) {
            trackHelper.requestHeadersEnd(call, request)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.requestHeadersEnd(call, request)
        }
    }

    /**
     * The hubble binder is told only that header writing began.
     */
    override fun requestHeadersStart(@NotNull call: Call) {
        super.requestHeadersStart(call)
        if (null != eventListener) {
            eventListener.requestHeadersStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.REQUEST_HEADER_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.requestHeadersStart(call)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onHeaderStart()
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.requestHeadersStart(call)
        }
    }

    /**
     * The wrapped listener is called through both overloads, two-argument first and then with the
     * connection. Because this class's own two-argument override is empty, all fan-out for body
     * end happens here.
     */
    override fun responseBodyEnd(@NotNull call: Call, byteCount: Long, @NotNull connection: Connection) {
        super.responseBodyEnd(call, byteCount, connection)
        if (null != eventListener) {
            eventListener.responseBodyEnd(call, byteCount)
        }
        if (null != eventListener) {
            eventListener.responseBodyEnd(call, byteCount, connection)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.RESPONSE_BODY_END, toEventSource(call), byteCount)
        }
        if (null != trackHelper) {
            trackHelper.responseBodyEnd(call, byteCount, connection)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.responseBodyEnd(call, byteCount)
        }
        if (null != weakNetDetect) {
            // weakNetDetect receives the connection but not the byte count.
            weakNetDetect.responseBodyEnd(call, connection)
        }
    }

    // Handled by the overload that also receives the connection
    override fun responseBodyEnd(@NotNull call: Call, byteCount: Long) {
    }

    /**
     * Response body start has no hubble or weak-net delivery.
     */
    override fun responseBodyStart(@NotNull call: Call) {
        super.responseBodyStart(call)
        if (null != eventListener) {
            eventListener.responseBodyStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.RESPONSE_BODY_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.responseBodyStart(call)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.responseBodyStart(call)
        }
    }

    /**
     * Like requestEnd, this reaches only the wrapped listener and trackHelper, passing a possibly
     * null Response.
     */
    override fun responseEnd(@NotNull call: Call, isSuccess: Boolean, response: Response?) {
        super.responseEnd(call, isSuccess, response)
        if (null != eventListener) {
            eventListener.responseEnd(call, isSuccess, response)
        }
        if (null != trackHelper) {
            trackHelper.responseEnd(call, isSuccess, response)
        }
    }

    /**
     * As with responseBodyEnd, the wrapped listener receives both the connection-less and the
     * connection overloads, in that order.
     */
    override fun responseHeadersEnd(@NotNull call: Call, @NotNull response: Response, @NotNull connection: Connection) {
        super.responseHeadersEnd(call, response, connection)
        if (null != eventListener) {
            eventListener.responseHeadersEnd(call, response)
        }
        if (null != eventListener) {
            eventListener.responseHeadersEnd(call, response, connection)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.RESPONSE_HEADER_END, toEventSource(call), response)
        }
        // Saves the status code onto the call's Request before the track helpers run, so anything
        // reading it through RequestExtFunc during those helpers sees the new code.
        RequestExtFunc.setLastResponseCode(call.request(), response.code)
        if (null != trackHelper) {
            trackHelper.responseHeadersEnd(call, response, connection)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.responseHeadersEnd(call, response)
        }
        if (null != weakNetDetect) {
            weakNetDetect.responseHeadersEnd(call, connection)
        }
    }

    /**
     * Hubble treats the start of response headers as header success, paired with onHeaderStart in
     * requestHeadersStart.
     */
    override fun responseHeadersStart(@NotNull call: Call) {
        super.responseHeadersStart(call)
        if (null != eventListener) {
            eventListener.responseHeadersStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.RESPONSE_HEADER_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.responseHeadersStart(call)
        }
        if (null != hubbleCallBinder) {
            hubbleCallBinder.onHeaderSuc()
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.responseHeadersStart(call)
        }
    }

    /**
     * Returns the attempt count tryRequest recorded for a route equal to the given one, or 0 for a
     * null route or one never passed to tryRequest. Example: tryRequest(r) twice on a new r whose
     * count starts at 0 makes retryCount(r) return 2.
     */
    fun retryCount(route: Route?): Int {
        if (null != route) {
            // A linear scan that checks hashCode before equals; because the set already rejects
            // equal duplicates, at most one element can match.
            val filter = triedRoutes.filter { it.hashCode() == route.hashCode() && it == route }
            if (filter.isNotEmpty()) {
                return filter.toList()[0].retryCount
            }
        }
        return 0
    }

    /**
     * Not an override: the extra tlsResume parameter makes it a separate method, so it calls the
     * base two-argument secureConnectEnd itself. Only trackHelper receives tlsResume.
     */
    fun secureConnectEnd(@NotNull call: Call, handshake: Handshake?, tlsResume: Int?) {
        super.secureConnectEnd(call, handshake)
        if (null != eventListener) {
            eventListener.secureConnectEnd(call, handshake)
        }
        val url = call.request().url.toString()
        if (null != dispatcher) {
            // A null handshake is sent as a bare Any() object, the same way connectEnd treats a
            // null protocol.
            dispatcher.dispatch(EventType.SECURE_CONNECT_END, toEventSource(call), handshake ?: Any(), url)
        }
        if (null != trackHelper) {
            trackHelper.secureConnectEnd(call, handshake, tlsResume)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.secureConnectEnd(call, handshake)
        }
    }

    /**
     * TLS start reaches the wrapped listener, the dispatcher and both track helpers, but not
     * hubble or weakNetDetect.
     */
    override fun secureConnectStart(@NotNull call: Call) {
        super.secureConnectStart(call)
        if (null != eventListener) {
            eventListener.secureConnectStart(call)
        }
        if (null != dispatcher) {
            dispatcher.dispatch(EventType.SECURE_CONNECT_START, toEventSource(call))
        }
        if (null != trackHelper) {
            trackHelper.secureConnectStart(call)
        }
        if (null != oldTrackHelper) {
            oldTrackHelper.secureConnectStart(call)
        }
    }

    /**
     * Stream failures are reported only to trackHelper and never to the wrapped listener or
     * dispatcher.
     */
    fun streamFailed(call: Call, throwable: Exception) {
        if (null != trackHelper) {
            trackHelper.streamFailed(call, throwable)
        }
    }

    /**
     * Counts one attempt for the route. A null route is ignored. For a new route, its own
     * retryCount is incremented before it is stored. For a route equal to one already stored, the
     * stored instance is incremented and the passed instance is left unchanged.
     */
    fun tryRequest(route: Route?) {
        if (null != route) {
            val filter = triedRoutes.filter { it.hashCode() == route.hashCode() && it == route }
            if (filter.isNotEmpty()) {
                val tried = filter.toList()[0]
                // Mutating the stored Route is safe for the set only if retryCount does not affect
                // Route's hashCode or equals; otherwise later lookups could miss it.
                tried.retryCount = tried.retryCount + 1
            } else {
                route.retryCount = route.retryCount + 1
                triedRoutes.add(route)
            }
        }
    }
}
