/*
 * Creates ServersViewModel for ViewModelProvider, handing it the injected ProxyProvider, and
 * rejects every other requested class.
 */
package com.solvirel.kiwivpnfree.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider

@Suppress("UNCHECKED_CAST")
class ServersViewModelFactory(
    private val proxyProvider: ProxyProvider
) : ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel itself, so the unchecked
        // cast to T holds in each accepted case.
        if (!modelClass.isAssignableFrom(ServersViewModel::class.java))
            throw IllegalArgumentException("Unknown View Model Class")
        return ServersViewModel(
            proxyProvider
        ) as T
    }

}
