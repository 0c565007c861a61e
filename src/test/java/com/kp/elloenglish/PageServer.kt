/*
 * Answers HTTP requests from a table of canned responses keyed by full URL. It records every URL
 * requested and the last Authorization header seen for each URL. Plain http and tunnelled https
 * requests both go through answer, so they share one table and one log. Tests fill the table with
 * page, file and fail; close clears every JVM property the server set and stops both servers.
 */
package com.kp.elloenglish

import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.Closeable
import java.io.File
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves pages from this machine. The app's fixed http addresses reach it because the JVM's
 * http proxy points here; pages a screen is handed can use this server's own address. With
 * httpsHosts, the JVM's https proxy tunnels to a second server whose certificate for those hosts
 * the JVM trusts for the test.
 */
class PageServer(vararg httpsHosts: String) : Closeable {
    /**
     * Keyed by the full URL the client asked for, including scheme and host. A missing key answers
     * 404.
     */
    private val pages = ConcurrentHashMap<String, MockResponse>()
    /**
     * Every URL requested, in arrival order. Writes lock on the list itself because the
     * dispatchers run on server threads.
     */
    val requests = mutableListOf<String>()
    /** The Authorization header each address was last asked with. */
    val authorizations = ConcurrentHashMap<String, String>()

    private fun answer(request: RecordedRequest, scheme: String): MockResponse {
        val target = request.requestLine.split(" ")[1]
        val url = if (target.startsWith("http")) target else "$scheme://${request.getHeader("Host")}$target"
        synchronized(requests) { requests.add(url) }
        // Only requests that carry the header are recorded, so an earlier value stays until a
        // later request overwrites it.
        request.getHeader("Authorization")?.let { authorizations[url] = it }
        return pages[url] ?: MockResponse().setResponseCode(404)
    }

    /**
     * Started while the object is constructed, so init and url can read its host and port.
     */
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request, "http")
        }
        start()
    }

    private val tunnel = if (httpsHosts.isEmpty()) null else MockWebServer().apply {
        // A throwaway certificate authority that allows no intermediate authorities. The host
        // certificate lists every https host as a subject alternative name, so hostname checks
        // pass.
        val root = HeldCertificate.Builder().certificateAuthority(0).build()
        val certificate = HeldCertificate.Builder().signedBy(root)
            .apply { httpsHosts.forEach { addSubjectAlternativeName(it) } }.build()
        // Passing true makes the server act as a tunnel proxy: it speaks plain HTTP until a
        // CONNECT and then switches the same socket to TLS.
        useHttps(HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build().sslSocketFactory(), true)
        protocols = listOf(Protocol.HTTP_1_1)
        // UPGRADE_TO_SSL_AT_END answers the CONNECT and then starts TLS. peek returns the same
        // response because the server consults peek while it sets up the tunnel.
        val upgrade = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        dispatcher = object : Dispatcher() {
            override fun peek() = upgrade
            override fun dispatch(request: RecordedRequest) =
                if (request.method == "CONNECT") upgrade else answer(request, "https")
        }
        start()
        // An empty PKCS12 store that holds only the root. It is written to a temporary file
        // deleted at JVM exit, and the JVM's default trust store properties point at it. The
        // password only has to match between the store and the property.
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("root", root.certificate)
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, "secret".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Set inside apply, so hostName and port here are the tunnel server's, not the plain
        // one's.
        System.setProperty("https.proxyHost", hostName)
        System.setProperty("https.proxyPort", port.toString())
    }

    init {
        // The plain server takes all http traffic that uses the JVM's proxy.
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    fun page(url: String, html: String) = apply { pages[url] = MockResponse().setBody(html) }

    /** bytesPerSecond slows the answer down, to keep a download running. */
    fun file(url: String, bytes: ByteArray, bytesPerSecond: Long = 0) = apply {
        val response = MockResponse().setBody(Buffer().write(bytes))
        // Sends bytesPerSecond bytes and then pauses one second. A 10-byte file at 5 bytes per
        // second therefore takes about two seconds.
        if (bytesPerSecond > 0) response.throttleBody(bytesPerSecond, 1, java.util.concurrent.TimeUnit.SECONDS)
        pages[url] = response
    }

    fun fail(url: String, code: Int = 500) = apply { pages[url] = MockResponse().setResponseCode(code) }

    /** An address on this server itself. */
    fun url(path: String): String = server.url(path).toString()

    override fun close() {
        // Clears all seven properties even when no tunnel was made. Clearing a property that was
        // never set has no effect.
        listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach { System.clearProperty(it) }
        server.shutdown()
        tunnel?.shutdown()
    }
}
