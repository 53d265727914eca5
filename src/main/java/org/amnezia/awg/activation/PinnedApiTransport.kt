package org.amnezia.awg.activation

import android.content.Context
import android.net.Network
import app.faster.vpn1.R
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Names the JVM system property that points PaymentClient's routes elsewhere, as comma-separated
 * "host:port=host:port" pairs keyed by the code's own origins, for example
 * "203.0.113.10:443=127.0.0.1:8443". Routes it does not name keep the code's own address. The
 * probe picks routes by host, mapped the same way, so the sslip.io names need a host of their own
 * (localhost). Targets that resolve alike on one port are one route, as URL equality goes.
 */
const val API_ROUTES_PROPERTY = "faster.api.routes"

enum class ApiTlsTrust { PINNED, SYSTEM }

data class ApiEndpoint(val url: URL, val tlsTrust: ApiTlsTrust)

/** The status and the whole body of one HTTP exchange, error statuses included. */
data class PinnedApiResponse(val body: String, val status: Int)

object PinnedApiTransport {
    /** A null network means the process default connection. */
    data class Attempt(val network: Network?, val endpoint: ApiEndpoint)

    data class ProbeOutcome(val attempt: Attempt, val reachable: Boolean)
}

private fun apiRoutes(): Map<String, String> =
    System.getProperty(API_ROUTES_PROPERTY).orEmpty()
        .split(',')
        .associate { route -> route.substringBefore('=').trim() to route.substringAfter('=').trim() }

/** The origin's URL, with its host and port replaced when API_ROUTES_PROPERTY names them. */
internal fun apiUrl(spec: String): URL {
    val url = URL(spec)
    val target = apiRoutes()["${url.host}:${url.port.takeIf { it > 0 } ?: 443}"] ?: return url
    return URL(url.protocol, target.substringBeforeLast(':'), target.substringAfterLast(':').toInt(), url.file)
}

/** The host that apiUrl gives the origins on this host. */
internal fun apiHost(host: String): String =
    apiRoutes().entries
        .firstOrNull { route -> route.key.substringBeforeLast(':') == host }
        ?.value?.substringBeforeLast(':')
        ?: host

/**
 * TLS that trusts only the API certificate shipped in res/raw, whatever the system trusts. The
 * connection's own hostname check still applies.
 */
fun Context.pinnedSslSocketFactory(): SSLSocketFactory {
    val certificate = resources.openRawResource(R.raw.api_pinned_cert).use { input ->
        CertificateFactory.getInstance("X.509").generateCertificate(input)
    }
    val trustStore = KeyStore.getInstance(KeyStore.getDefaultType())
    trustStore.load(null)
    trustStore.setCertificateEntry("api", certificate)
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(trustStore) }
        .trustManagers
    return SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }.socketFactory
}
