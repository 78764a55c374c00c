package quavefen

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import quavefen.SslConfig.ClientCert.Pem
import quavefen.SslConfig.ClientCert.Pkcs12

class SslConfigTest {
    private val ca = HeldCertificate.Builder().certificateAuthority(0).build()
    private val serverCert = HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build()
    private val server = MockWebServer()
    private val trustCa = SslConfig(trustedCAs = listOf(ca.certificate.encoded.toByteString()), trustSystemDefaultCAs = false)

    @BeforeTest
    fun start() {
        val certificates = HandshakeCertificates.Builder().heldCertificate(serverCert).addTrustedCertificate(ca.certificate)
        server.useHttps(certificates.build().sslSocketFactory())
        server.start()
    }

    @AfterTest
    fun stop() = server.close()

    private fun call(config: SslConfig): Int {
        server.enqueue(MockResponse())
        val builder = OkHttpClient.Builder()
        config.applyTo(builder)
        return builder.build().newCall(Request(server.url("/"))).execute().use { it.code }
    }

    @Test
    fun trustsConfiguredCas() {
        assertEquals(200, call(trustCa))
        assertEquals(200, call(trustCa.copy(trustSystemDefaultCAs = true)))
        assertFailsWith<SSLHandshakeException> { call(SslConfig()) }
        val noCas = OkHttpClient.Builder().also { SslConfig(trustSystemDefaultCAs = false).applyTo(it) }.build()
        assertEquals(0, noCas.x509TrustManager!!.acceptedIssuers.size)
    }

    @Test
    fun pinsCertificates() {
        fun pinning(cert: HeldCertificate) =
            trustCa.copy(pinCertificates = mapOf("localhost" to listOf(CertificatePinner.pin(cert.certificate))))
        assertEquals(200, call(pinning(serverCert)))
        assertFailsWith<SSLPeerUnverifiedException> { call(pinning(HeldCertificate.Builder().build())) }
    }

    @Test
    fun presentsClientCertificates() {
        server.requireClientAuth()
        assertFailsWith<IOException> { call(trustCa) }
        val rsa = HeldCertificate.Builder().rsa2048().signedBy(ca).build()
        val ec = HeldCertificate.Builder().ecdsa256().signedBy(ca).build()
        val pkcs12 = KeyStore.getInstance("PKCS12").run {
            load(null, null)
            setKeyEntry("client", rsa.keyPair.private, "secret".toCharArray(), arrayOf(rsa.certificate))
            ByteArrayOutputStream().also { store(it, "secret".toCharArray()) }.toByteArray().toByteString()
        }
        for (cert in listOf(Pkcs12(pkcs12, "secret"), Pem(rsa.certificatePem(), rsa.privateKeyPkcs8Pem()), Pem(ec.certificatePem(), ec.privateKeyPkcs8Pem()))) {
            assertEquals(200, call(trustCa.copy(clientCerts = listOf(cert))))
        }
        val ed25519 = Base64.getMimeEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private.encoded)
        val unsupported = Pem(rsa.certificatePem(), "-----BEGIN PRIVATE KEY-----\n$ed25519\n-----END PRIVATE KEY-----\n")
        assertFailsWith<IllegalArgumentException> { call(trustCa.copy(clientCerts = listOf(unsupported))) }
    }
}
