package quavefen

import java.io.IOException
import java.nio.file.Files
import kmpcommon.log.Logger
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import okio.sink
import okio.source
import quavefen.cache.CacheState
import quavefen.cache.FileCacheEntry
import quavefen.cache.JournalWriter
import quavefen.cache.readJournalFile
import quavefen.internal.AsyncChain
import quavefen.internal.CallTraceListener
import quavefen.internal.HttpCallLog
import quavefen.internal.InternalApi
import quavefen.internal.runIoInterruptible
import quavefen.internal.withCallLog

/**
 * One traced HTTPS call through the TLS setup and the interceptor chain, its body recorded in a cache
 * journal and read back, then the same call with the server gone.
 */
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

    val journal = Files.createTempDirectory("quavefen").resolve("journal")
    val key = Cache.key(server.url("/"))
    val sink = journal.sink()
    JournalWriter(sink).writeHeader(1, 1)
    CacheState(10_000_000, 1, logger).withState {
        init(journal.source().readJournalFile(1, 1))
        setJournalWriter(sink)
        commitEntry(FileCacheEntry(key, listOf("body.0" to body.size.toLong()), genEditorId()))
        touchEntry(key)
        close()
    }
    val replayed = journal.source().readJournalFile(1, 1)
    replayed.entries.values.forEach { println("journal entry ${it.key}: ${it.cleanFiles}") }
    println("journal opCount=${replayed.opCount}")
    server.close()
    try {
        call().close()
    } catch (e: IOException) {
        println("$e isTransportFailure=${e.isTransportFailure()}")
    }
}
