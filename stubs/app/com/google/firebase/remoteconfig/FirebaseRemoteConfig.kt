/*
 * Stand-in for Firebase Remote Config, which is not served here. There is no config server, so a
 * fetch fails unless a run or a test has set serverValues; then it activates them and getLong
 * returns them.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    companion object {
        /** Stand-in only: the values the server would send, or null for no server. */
        @JvmStatic
        var serverValues: Map<String, Long>? = null

        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }

    private var activeValues: Map<String, Long> = emptyMap()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        val values = serverValues ?: return Tasks.forException(IllegalStateException("No remote config server"))
        activeValues = values
        return Tasks.forResult(true)
    }

    fun getLong(key: String): Long = activeValues[key] ?: 0L
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
