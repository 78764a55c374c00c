/*
 * Applies an SslConfig to an OkHttp client builder. Certificate pins are added whenever present,
 * but a custom SSLContext is built only when extra CAs, disabled system trust or client
 * certificates call for one. Trust comes from a KeyStore that merges the platform's accepted
 * issuers with certificates parsed from trustedCAs. The client identity comes from the first
 * ClientCert only, either a PKCS12 bundle or a PEM chain with a PKCS#8 key loaded into an
 * in-memory store. Both stores go through the JDK's default factories to become managers.
 */
package quavefen

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient

internal fun SslConfig.applyTo(builder: OkHttpClient.Builder) {
    if (pinCertificates.isNotEmpty()) {
        val pinner = CertificatePinner.Builder()
        pinCertificates.forEach { (host, pins) -> pinner.add(host, *pins.toTypedArray()) }
        builder.certificatePinner(pinner.build())
    }

    val needsCustomTrust = trustedCAs.isNotEmpty() || !trustSystemDefaultCAs
    // With system trust alone and no client certificate, OkHttp keeps its own TLS defaults, while
    // the pinning above still applies.
    if (!needsCustomTrust && clientCerts.isEmpty()) return

    val trustManager = buildTrustManager(this)
    // A null key manager array makes SSLContext.init offer no client identity.
    val keyManagers = clientCerts.takeIf { it.isNotEmpty() }?.let(::buildKeyManagers)
    val sslContext = SSLContext.getInstance("TLS").apply {
        init(keyManagers, arrayOf<TrustManager>(trustManager), SecureRandom())
    }

    // OkHttp's sslSocketFactory overload takes the same trust manager that the context was
    // initialised with, so both must be this one instance.
    builder.sslSocketFactory(sslContext.socketFactory, trustManager)
}

private fun buildTrustManager(config: SslConfig): X509TrustManager {
    // Returning early here avoids copying the system anchors into a new store when nothing is
    // added to them.
    if (config.trustedCAs.isEmpty() && config.trustSystemDefaultCAs) return systemTrustManager()

    // load(null, null) creates an empty store; setting entries on a store that was never loaded
    // throws.
    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
    // One shared counter keeps aliases unique across both groups: three system issuers become
    // system-0 to system-2, and the first CA is then ca-3.
    var nextIndex = 0
    if (config.trustSystemDefaultCAs) {
        systemTrustManager().acceptedIssuers.forEach { cert ->
            trustStore.setCertificateEntry("system-${nextIndex++}", cert)
        }
    }
    val certFactory = CertificateFactory.getInstance("X.509")
    config.trustedCAs.forEach { der ->
        val cert = ByteArrayInputStream(der.toByteArray()).use(certFactory::generateCertificate)
        trustStore.setCertificateEntry("ca-${nextIndex++}", cert)
    }
    return TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(trustStore) }
        .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        ?: error("No X509TrustManager produced for the configured trust anchors")
}

private fun buildKeyManagers(clientCerts: List<SslConfig.ClientCert>): Array<KeyManager> =
    when (val first = clientCerts.first()) {
        is SslConfig.ClientCert.Pkcs12 -> {
            // The same password unlocks the PKCS12 file and recovers its key inside the key
            // manager factory.
            val password = first.password.toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                ByteArrayInputStream(first.data.toByteArray()).use { load(it, password) }
            }
            keyManagersFor(keyStore, password)
        }
        is SslConfig.ClientCert.Pem -> {
            val chain = parseCertificates(first.certificateChain.toByteArray())
            val privateKey = loadPrivateKey(parseSinglePemBlock(first.privateKey.toByteArray()))
            keyManagersFor(inMemoryKeyStore(privateKey, chain), NO_PASSWORD)
        }
    }

/**
 * The empty password both stores and later recovers the in-memory key entry, so the two must
 * match.
 */
private val NO_PASSWORD = CharArray(0)

private fun keyManagersFor(keyStore: KeyStore, password: CharArray): Array<KeyManager> =
    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keyStore, password) }
        .keyManagers

private fun inMemoryKeyStore(key: PrivateKey, chain: Array<X509Certificate>): KeyStore =
    KeyStore.getInstance(KeyStore.getDefaultType()).apply {
        load(null, null)
        setKeyEntry("client", key, NO_PASSWORD, chain)
    }

private fun parseCertificates(bytes: ByteArray): Array<X509Certificate> {
    val factory = CertificateFactory.getInstance("X.509")
    val certs = ByteArrayInputStream(bytes).use(factory::generateCertificates)
    // A key entry needs at least one certificate, so an empty chain is rejected here before
    // setKeyEntry.
    require(certs.isNotEmpty()) { "Client certificate chain is empty" }
    return certs.map { it as X509Certificate }.toTypedArray()
}

// tries each supported key algorithm in turn; all failures are attached to the final error
private fun loadPrivateKey(pkcs8Der: ByteArray): PrivateKey {
    val spec = PKCS8EncodedKeySpec(pkcs8Der)
    val failures = mutableListOf<InvalidKeySpecException>()
    // The first KeyFactory that accepts the spec wins. If both fail, the EC exception becomes the
    // cause and the RSA one is suppressed.
    for (algorithm in arrayOf("RSA", "EC")) {
        try {
            return KeyFactory.getInstance(algorithm).generatePrivate(spec)
        } catch (e: InvalidKeySpecException) {
            failures += e
        }
    }
    throw IllegalArgumentException(
        "Unsupported client private key: expected PKCS#8 RSA or EC",
        failures.lastOrNull(),
    ).apply { failures.dropLast(1).forEach { addSuppressed(it) } }
}

// strips the PEM armour lines and whitespace, then decodes the base64 body
private fun parseSinglePemBlock(pem: ByteArray): ByteArray =
    pem.decodeToString().lineSequence()
        .filterNot { it.startsWith("-----") }
        .joinToString("")
        .filterNot { it.isWhitespace() }
        .let { Base64.getDecoder().decode(it) }

/**
 * Passing a null KeyStore makes the factory use the JVM's default trust anchors.
 */
private fun systemTrustManager(): X509TrustManager =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        ?: error("No system X509TrustManager available")
