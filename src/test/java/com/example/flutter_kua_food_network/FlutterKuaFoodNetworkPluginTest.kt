/*
 * Checks getNetworkData against a local MockWebServer. With GET, queryParameters go into the URL;
 * with POST, they go out as a JSON body. tokenHeader entries become request headers in both cases.
 * A reply is a map with statusCode and the raw body bytes, or only the fixed errorMessage when the
 * request fails. Each test has its own server, which is shut down afterwards.
 */
package com.example.flutter_kua_food_network

import example.FlutterHost
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterKuaFoodNetworkPluginTest {
    private val host = FlutterHost()
    /**
     * server.url starts the server on first use, so tests only enqueue a response and ask for a
     * url.
     */
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * The default 3 s wait gives the request time to finish. A NO_REPLY or an error reply fails
     * the cast.
     */
    private fun getNetworkData(arguments: Map<String, Any?>) =
        host.call("flutter_kua_food_network", "getNetworkData", arguments) as Map<*, *>

    @Test
    fun getSendsTheParametersInTheQueryAndTheHeaders() {
        // 201 rather than 200 shows that the status code is passed on and not assumed.
        server.enqueue(MockResponse().setResponseCode(201).setBody("ok"))
        val reply = getNetworkData(mapOf("url" to server.url("/list").toString(), "method" to "get",
            "queryParameters" to mapOf("page" to 2), "tokenHeader" to mapOf("token" to "abc")))
        assertEquals(201, reply["statusCode"])
        assertEquals("ok", String(reply["data"] as ByteArray))
        val request = server.takeRequest()
        // The recorded path includes the query string, so this checks both the method and that
        // page became page=2.
        assertEquals("GET /list?page=2", "${request.method} ${request.path}")
        assertEquals("abc", request.getHeader("token"))
    }

    @Test
    fun postSendsTheParametersAsJson() {
        server.enqueue(MockResponse().setBody("{}"))
        getNetworkData(mapOf("url" to server.url("/order").toString(), "method" to "POST",
            "queryParameters" to mapOf("id" to 7), "tokenHeader" to mapOf("token" to "abc")))
        val request = server.takeRequest()
        assertEquals("POST /order", "${request.method} ${request.path}")
        // The parameters travel only as the JSON body, and the path carries no query.
        assertEquals("{\"id\":7}", request.body.readUtf8())
        assertEquals("abc", request.getHeader("token"))
    }

    @Test
    fun aRefusedConnectionOrABadUrlGivesTheErrorMessage() {
        server.start()
        val url = server.url("/").toString()
        // Shutting the server down after taking its url leaves a port that refuses connections.
        // The first call gives no method at all.
        server.shutdown()
        val failed = mapOf("errorMessage" to "网络请求失败，请检查网络")
        assertEquals(failed, getNetworkData(mapOf("url" to url)))
        // An empty url with GET and an unparseable one with POST give the same map as the refused
        // connection, so every failure shares one message.
        assertEquals(failed, getNetworkData(mapOf("url" to "", "method" to "GET")))
        assertEquals(failed, getNetworkData(mapOf("url" to "not a url", "method" to "POST")))
    }

    @Test
    fun platformVersionAndUnknownMethods() {
        assertEquals("WEWEEWWEWEEW", host.call("flutter_kua_food_network", "getPlatformVersion"))
        // A method the channel doesn't handle answers notImplemented.
        assertEquals(FlutterHost.Reply.NOT_IMPLEMENTED, host.call("flutter_kua_food_network", "nothing"))
    }
}
