package quavefen

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException

class TransportFailureTest {
    @Test
    fun classifiesFailures() {
        val cases = listOf(
            HttpTimeoutException("call timeout") to true,
            InterruptedIOException("timeout") to true,
            UnknownHostException("nowhere") to true,
            StreamResetException(ErrorCode.CANCEL) to true,
            SocketException("Connection reset") to true,
            SocketException() to true,
            SocketException("Too many open files") to false,
            SocketException("socket failed: EMFILE") to false,
            SocketException("socket failed: ENFILE") to false,
            SSLPeerUnverifiedException("pin mismatch") to false,
            SSLException("handshake aborted") to true,
            SSLException("bad certificate", RuntimeException(CertificateException("expired"))) to false,
            IllegalStateException("bug") to false,
        )
        for ((failure, expected) in cases) assertEquals(expected, failure.isTransportFailure(), failure.toString())
    }
}
