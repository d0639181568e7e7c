package com.solvirel.kiwivpnfree.data.network

import com.solvirel.kiwivpnfree.data.model.Config
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Client of the proxy API. Its address is the system property "kiwivpn.api.url".
 */
class NetService {

    companion object {
        const val API_URL_PROPERTY = "kiwivpn.api.url"
        const val DEFAULT_API_URL = "http://localhost:8080/"
    }

    private interface ProxyApi {
        @GET("proxy")
        fun getProxyConfig(@Query("id") id: String, @Query("locale") locale: String): Single<Config>
    }

    private val api: ProxyApi = Retrofit.Builder()
        .baseUrl(System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL)!!)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ProxyApi::class.java)

    /**
     * Emits a proxy of the locale ("all" for any); an error status or an unreachable API ends in
     * an error.
     */
    fun getProxyConfig(id: String, locale: String): Single<Config> = api.getProxyConfig(id, locale)
}
