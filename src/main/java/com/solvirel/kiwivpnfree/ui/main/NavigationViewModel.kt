/*
 * Loads the proxy configuration and streams network speed and server status from ProxyProvider.
 * Each result is published through LiveData with postValue, so the Rx callbacks can run on any
 * thread. Every subscription is added to one CompositeDisposable, and disposing it in onCleared
 * stops delivery once the ViewModel is gone. load checks the remaining seconds in
 * PreferenceProvider before making any request.
 */
package com.solvirel.kiwivpnfree.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.solvirel.kiwivpnfree.data.model.Config
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider

import io.reactivex.disposables.CompositeDisposable

import kotlin.Pair

class NavigationViewModel(private val proxyProvider: ProxyProvider, private val preferenceProvider: PreferenceProvider):
    ViewModel() {

    private val compositeDisposable = CompositeDisposable()
    val statusLiveData: MutableLiveData<Int> = MutableLiveData()
    val proxyConfigLiveData: MutableLiveData<Config> = MutableLiveData()
    val networkSpeedLivaData: MutableLiveData<Pair<Double, Double>> = MutableLiveData()
    /**
     * Starts as null, so observers can tell that no status has arrived yet.
     */
    val statusServerLivaData: MutableLiveData<Int?> = MutableLiveData(null)

    fun load() {
        // Status codes: 4 = no time left, 0 = loading config, 3 = config received, 1 = config request failed
        if (preferenceProvider.countSeconds == 0){
            statusLiveData.postValue(4)
        }else{
            statusLiveData.postValue(0)
            val disposable = proxyProvider.getProxyConfig("")
                .subscribe(
                    { config: Config ->
                        proxyConfigLiveData.postValue(config)
                        statusLiveData.postValue(3)
                    }, {
                        statusLiveData.postValue(1)
                    })
            compositeDisposable.add(disposable)
        }
    }

    fun launchMeasureNetworkSpeed() {
        // The speed and server-status streams have empty error handlers, so after a failure the
        // last posted value stays in place.
        val disposable = proxyProvider.getSpeed().subscribe(
            { speed: Pair<Double, Double> ->
                networkSpeedLivaData.postValue(speed)
            }, {})
        compositeDisposable.add(disposable)
    }

    fun launchObserveStatusServer() {
        val disposable = proxyProvider.getStatusServer()
            .subscribe({ statusServer: Int ->
                statusServerLivaData.postValue(statusServer)
            }, {})
        compositeDisposable.add(disposable)
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }



}
