/* Stand-in for Yandex Metrica, which is not served here: activation is kept, nothing is sent. */
package com.yandex.metrica

import android.app.Application
import android.content.Context

class YandexMetricaConfig private constructor(val apiKey: String) {
    class Builder internal constructor(private val apiKey: String) {
        fun build() = YandexMetricaConfig(apiKey)
    }

    companion object {
        @JvmStatic
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object YandexMetrica {
    private var config: YandexMetricaConfig? = null
    private var autoTracking = false

    @JvmStatic
    fun activate(context: Context, config: YandexMetricaConfig) {
        this.config = config
    }

    /**
     * Only sets a flag in this stub, unlike Yandex Metrica, which then tracks the app's activities
     * for its sessions.
     */
    @JvmStatic
    fun enableActivityAutoTracking(application: Application) {
        autoTracking = true
    }
}
