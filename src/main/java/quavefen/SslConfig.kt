package quavefen

import okio.ByteString

/**
 * TLS setup for the client: certificate pins by host, extra trusted CAs (DER), whether the system
 * CAs stay trusted, and the client certificate offered (the first of [clientCerts]).
 */
data class SslConfig(
    val pinCertificates: Map<String, List<String>> = emptyMap(),
    val trustedCAs: List<ByteString> = emptyList(),
    val trustSystemDefaultCAs: Boolean = true,
    val clientCerts: List<ClientCert> = emptyList(),
) {
    sealed class ClientCert {
        /** A PKCS#12 key store holding the key and its chain. */
        class Pkcs12(val data: ByteString, val password: String) : ClientCert()

        /** PEM text: the certificate chain, and the PKCS#8 RSA or EC private key. */
        class Pem(val certificateChain: String, val privateKey: String) : ClientCert()
    }
}
