/*
 * Keeps connection progress alive across configuration changes. load subscribes to the provider's
 * progress stream and posts each item to progressLiveData, and onCleared disposes every
 * subscription.
 */
package com.solvirel.kiwivpnfree.ui.connect

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.model.Progress
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider
import io.reactivex.disposables.CompositeDisposable

class ConnectViewModel(private val proxyProvider: ProxyProvider): ViewModel() {
    val progressLiveData = MutableLiveData<Progress>()

    private val compositeDisposable = CompositeDisposable()

    fun load() {
        // postValue accepts emissions from any thread; on error it posts 100 with the detecting
        // stage so the screen still completes.
        compositeDisposable.add(
            proxyProvider.getProgress()
                .subscribe(
                    { progress -> progressLiveData.postValue(progress) },
                    { progressLiveData.postValue(Progress(100, R.string.conn_detecting)) }
                )
        )
    }

    override fun onCleared() {
        compositeDisposable.dispose()
    }
}
