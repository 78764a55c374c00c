package quavefen

import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.internal.http2.StreamResetException

/**
 * Branch order matters: SSLPeerUnverifiedException extends SSLException, so it must be checked
 * first or it would fall into the cause check. InterruptedIOException also covers socket timeouts.
 */
internal fun Throwable.isTransportFailure(): Boolean = when (this) {
    is HttpTimeoutException, is InterruptedIOException -> true
    is UnknownHostException -> true
    // file-descriptor exhaustion is not counted as a transport failure
    is SocketException -> !isFileDescriptorExhaustion()
    // certificate validation failures are not transport failures; other TLS failures are
    is SSLPeerUnverifiedException -> false
    is SSLException -> !hasCertificateCause()
    // HTTP/2 stream reset mid-flight
    is StreamResetException -> true
    else -> false
}

// detected by the message text: "Too many open files" or the EMFILE/ENFILE errno names
private fun SocketException.isFileDescriptorExhaustion(): Boolean {
    // A SocketException without a message is treated as a transport failure.
    val message = message ?: return false
    return message.contains("Too many open files") ||
        message.contains("EMFILE") || message.contains("ENFILE")
}

// true if any cause in the chain is a CertificateException
private fun Throwable.hasCertificateCause(): Boolean = generateSequence(cause) { it.cause }
    .any { it is CertificateException }
