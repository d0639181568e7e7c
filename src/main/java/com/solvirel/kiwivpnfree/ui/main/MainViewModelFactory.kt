/*
 * Creates NavigationViewModel for ViewModelProvider, handing it both providers; any class the
 * check below rejects makes create throw IllegalArgumentException.
 */
package com.solvirel.kiwivpnfree.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider

class MainViewModelFactory(private val proxyProvider: ProxyProvider , private val preferenceProvider: PreferenceProvider):
    ViewModelProvider.Factory {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // This is true when modelClass is NavigationViewModel or one of its supertypes, such as
        // ViewModel.
        return if (modelClass.isAssignableFrom(NavigationViewModel::class.java)){
            NavigationViewModel(proxyProvider, preferenceProvider) as T
        }else{
            throw IllegalArgumentException("Unknown View Model Class")
        }
    }
}
