/*
 * Holds the server list for a screen. load subscribes to the provider's server stream and posts
 * each result into serversLiveData, and onCleared disposes every subscription it added.
 */
package com.solvirel.kiwivpnfree.ui.servers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solvirel.kiwivpnfree.data.model.Server
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider
import io.reactivex.disposables.CompositeDisposable

class ServersViewModel(private val proxyProvider: ProxyProvider) : ViewModel() {

    val serversLiveData = MutableLiveData<List<Server>>()

    private val compositeDisposable = CompositeDisposable()

    fun load() {
        // Each call adds another subscription. Errors reach an empty handler, so a failed load
        // leaves serversLiveData unchanged.
        compositeDisposable.add(
            proxyProvider.getServers().subscribe({
                serversLiveData.postValue(it)
            }, {})
        )
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }
}
