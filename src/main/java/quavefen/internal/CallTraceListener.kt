package quavefen.internal

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kmpcommon.log.Logger
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * Global [EventListener] that traces call-phase timing for diagnosis, **opt-in per request**: a call
 * logs only when its [Request] carries an [HttpCallLog] tag. Untraced calls are skipped entirely.
 */
internal object CallTraceListener : EventListener() {

    /** Install with `client.newBuilder().eventListenerFactory(CallTraceListener.factory)`. */
    val factory: Factory = Factory { this }

    /** The per-call trace log carried by the request, or null for the (common) untraced fast path. */
    private fun Call.trace(): HttpCallLog? = request().tag(HttpCallLog::class.java)

    /**
     * One shared instance serves every call, so it holds no per-call state; everything comes from
     * the request tag, and a null tag makes each hook a no-op.
     */
    override fun callStart(call: Call) { call.trace()?.log(Logger.Level.DEBUG, "call start (interceptors done)") }
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        call.trace()?.log(Logger.Level.DEBUG, "connecting")
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        call.trace()?.log(Logger.Level.DEBUG, "tls done")
    }
    override fun connectionAcquired(call: Call, connection: Connection) {
        // The protocol shows whether the call reuses an HTTP/1.1 or an HTTP/2 connection.
        call.trace()?.log(Logger.Level.DEBUG, "connection acquired (${connection.protocol()})")
    }
    override fun requestHeadersEnd(call: Call, request: Request) {
        call.trace()?.log(Logger.Level.DEBUG, "request sent")
    }
    override fun responseHeadersEnd(call: Call, response: Response) {
        call.trace()?.log(Logger.Level.DEBUG, "response headers ${response.code} (${response.protocol})")
    }
    /**
     * OkHttp may try another route after this, so a failed connect is not the end of the call;
     * callFailed reports the final failure.
     */
    override fun connectFailed(
        call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException,
    ) { call.trace()?.log(Logger.Level.DEBUG, "connect failed: ${ioe.message}") }
    override fun callFailed(call: Call, ioe: IOException) {
        call.trace()?.log(Logger.Level.DEBUG, "failed: ${ioe.message}")
    }
    /**
     * Canceled can be logged as well as a later failure for the same call.
     */
    override fun canceled(call: Call) { call.trace()?.log(Logger.Level.DEBUG, "canceled") }
}
