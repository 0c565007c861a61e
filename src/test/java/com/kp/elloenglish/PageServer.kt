package com.kp.elloenglish

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves pages from this machine. The app's fixed http addresses reach it because the JVM's
 * http proxy points here; pages a screen is handed can use this server's own address.
 */
class PageServer : Closeable {
    private val pages = ConcurrentHashMap<String, MockResponse>()
    val requests = mutableListOf<String>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val target = request.requestLine.split(" ")[1]
                val url = if (target.startsWith("http")) target else "http://${request.getHeader("Host")}$target"
                synchronized(requests) { requests.add(url) }
                return pages[url] ?: MockResponse().setResponseCode(404)
            }
        }
        start()
    }

    init {
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
    }

    fun page(url: String, html: String) = apply { pages[url] = MockResponse().setBody(html) }

    fun file(url: String, bytes: ByteArray) = apply { pages[url] = MockResponse().setBody(Buffer().write(bytes)) }

    fun fail(url: String, code: Int = 500) = apply { pages[url] = MockResponse().setResponseCode(code) }

    /** An address on this server itself. */
    fun url(path: String): String = server.url(path).toString()

    override fun close() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.shutdown()
    }
}
