/*
 * Runs NetService.getProxyConfig against a local ProxyApiServer and blocks on each result: a
 * locale the server holds gives that proxy's fields, a locale it lacks gives an HTTP error, and a
 * server that is already stopped gives an I/O error.
 */
package com.solvirel.kiwivpnfree

import com.solvirel.kiwivpnfree.data.network.NetService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import stubs.ProxyApiServer
import java.io.IOException

/** The proxy API client against the stand-in server. */
class NetServiceTest {
    private fun netService(api: ProxyApiServer): NetService {
        System.setProperty(NetService.API_URL_PROPERTY, api.url)
        return NetService()
    }

    @Test
    fun aKnownLocaleGivesOneOfItsProxiesAndAnUnknownOneOrAStoppedApiAnError() {
        ProxyApiServer().use { api ->
            val config = netService(api).getProxyConfig("", "uk").blockingGet()
            assertEquals(listOf("uk-1", "127.0.0.21", "1080", "kiwi-uk", "s3cret-uk"),
                listOf(config.id, config.address, config.port.toString(), config.username, config.password))
            // ProxyApiServer answers 404 for a locale with no proxies, and Retrofit reports a
            // non-2xx answer as HttpException.
            assertTrue(netService(api).getProxyConfig("", "de").test().await().errors().single() is HttpException)
        }
        // The server is closed before use, so the call fails at the connection with an IOException
        // rather than with an HTTP status.
        val stopped = ProxyApiServer().also { it.close() }
        assertTrue(netService(stopped).getProxyConfig("", "all").test().await().errors().single() is IOException)
    }
}
