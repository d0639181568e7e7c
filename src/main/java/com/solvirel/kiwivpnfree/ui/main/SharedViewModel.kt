/*
 * Holds Boolean signals that the activity and its fragments share through one activity-scoped
 * ViewModel. For example, onReward sets needLoadReward, and going back from serversFragment sets
 * needShowAd.
 */
package com.solvirel.kiwivpnfree.ui.main

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel: ViewModel() {
    val needLaunchConnectingLiveData:MutableLiveData<Boolean> = MutableLiveData()
    val timeConnectingEndedLiveData:MutableLiveData<Boolean> = MutableLiveData()
    val needUpdateProxy:MutableLiveData<Boolean> = MutableLiveData()
    val needShowAd:MutableLiveData<Boolean> = MutableLiveData()
    var needLoadReward:MutableLiveData<Boolean> = MutableLiveData()


}
