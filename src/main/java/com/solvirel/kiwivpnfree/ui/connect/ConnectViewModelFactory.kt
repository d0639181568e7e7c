/*
 * Creates ConnectViewModel with the injected ProxyProvider; a request for any other class throws
 * IllegalArgumentException.
 */
package com.solvirel.kiwivpnfree.ui.connect

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider

class ConnectViewModelFactory(private val proxyProvider: ProxyProvider): ViewModelProvider.Factory  {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {

        // isAssignableFrom also accepts a supertype of ConnectViewModel, such as ViewModel itself.
        if(modelClass.isAssignableFrom(ConnectViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ConnectViewModel(proxyProvider) as T
        }

        throw IllegalArgumentException("Unknown View Model Class")
    }
}
