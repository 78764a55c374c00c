package quavefen

import java.io.IOException
import kmpcommon.log.Logger
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import quavefen.internal.AsyncChain
import quavefen.internal.CallTraceListener
import quavefen.internal.HttpCallLog
import quavefen.internal.InternalApi
import quavefen.internal.runIoInterruptible
import quavefen.internal.withCallLog

/** One traced HTTPS call through the TLS setup and the interceptor chain, then the same call with the server gone. */
@OptIn(InternalApi::class)
fun main() = runBlocking {
    val ca = HeldCertificate.Builder().certificateAuthority(0).build()
    val serverCert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build()
    val server = MockWebServer()
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(serverCert).build().sslSocketFactory())
    server.enqueue(MockResponse(body = "hello from quavefen"))
    server.start()

    val builder = OkHttpClient.Builder().eventListenerFactory(CallTraceListener.factory)
    SslConfig(trustedCAs = listOf(ca.certificate.encoded.toByteString()), trustSystemDefaultCAs = false).applyTo(builder)
    val client = builder.build()
    val logger = Logger { level, message, _ -> println("$level $message") }
    val addHeader = object : AsyncInterceptor {
        override suspend fun intercept(chain: AsyncInterceptor.Chain): Response =
            chain.proceed(chain.request.newBuilder().header("X-Client", "quavefen").build())
    }
    suspend fun call(): Response {
        val request = Request(server.url("/")).withCallLog(HttpCallLog(logger, "GET /"))
        val execute: suspend (Request) -> Response = { runIoInterruptible { client.newCall(it).execute() } }
        return AsyncChain(listOf(addHeader), 0, execute, request, RedirectOptions()).proceed(request)
    }

    val body = call().use { println(it.code); it.body.byteString() }
    println(body.utf8())
    server.close()
    try {
        call().close()
    } catch (e: IOException) {
        println("$e isTransportFailure=${e.isTransportFailure()}")
    }
}
