/*
 * Sets up the application process. A lazily built Kodein container provides the preference, proxy,
 * network and view-model factory singletons. onCreate then starts Yandex Metrica, Firebase
 * analytics and remote config, the mobile ads SDK, and a process lifecycle observer that keeps two
 * companion flags in step with foreground and background moves. On Android P and later, a non-main
 * process gets its own WebView data directory suffix, which WebView accepts only before it is
 * first used in that process.
 */
package com.solvirel.kiwivpnfree

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.data.network.NetService
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.data.repositories.ProxyProvider
import com.solvirel.kiwivpnfree.ui.connect.ConnectViewModelFactory
import com.solvirel.kiwivpnfree.ui.main.MainViewModelFactory
import com.solvirel.kiwivpnfree.ui.servers.ServersViewModelFactory
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.androidXModule
import org.kodein.di.generic.bind
import org.kodein.di.generic.instance
import org.kodein.di.generic.singleton

class App: Application(), KodeinAware {

    /**
     * Kodein.lazy builds the container on first access. Each singleton is created once, with
     * instance() resolving its constructor arguments from these bindings or from androidXModule.
     */
    override val kodein: Kodein = Kodein.lazy {
        import(androidXModule(this@App))

        bind<PreferenceProvider>() with singleton { PreferenceProvider(instance()) }
        bind<ProxyProvider>() with singleton { ProxyProvider(instance(),instance(), instance()) }
        bind<NetService>() with singleton { NetService() }
        bind<MainViewModelFactory>() with singleton { MainViewModelFactory(instance(),instance()) }
        bind<ServersViewModelFactory>() with singleton { ServersViewModelFactory(instance()) }
        bind<ConnectViewModelFactory>() with singleton { ConnectViewModelFactory(instance()) }
    }


    companion object {
        /**
         * Starts false and is written only by ApplicationObserver.
         */
        var APP_IS_IN_FOREGROUND: Boolean = false
        var IS_NEED_SHOW_INTERSITIAL: Boolean = false
    }


    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP after the
     * last one stops, so these track the whole app, not a single screen.
     */
    class ApplicationObserver : LifecycleObserver{
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onForeground() {
            APP_IS_IN_FOREGROUND = true
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onBackground() {
            APP_IS_IN_FOREGROUND = false
            // Set on every move to the background and never cleared here, so resetting it is up to
            // the code that reads it.
            IS_NEED_SHOW_INTERSITIAL = true;

        }

    }

    var adHelper: AdHelper = AdHelper()



    override fun onCreate() {
        super.onCreate()
        activateMetrics()
        FirebaseApp.initializeApp(this)
        Firebase.analytics
        Firebase.remoteConfig.setConfigSettingsAsync(remoteConfigSettings {
            // Remote config fetches are throttled to at most one per 3600 seconds, i.e. one hour.
            minimumFetchIntervalInSeconds = 3600
        })
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver())


        // Any Throwable is swallowed so that a failed lookup, or setting the suffix after WebView
        // was already used, does not stop startup.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val processName = getProcessName(this)
                // The main process name equals the package name, so only other processes get a
                // suffix.
                if (packageName != processName) {
                    WebView.setDataDirectorySuffix(processName!!)
                }
            }
        }catch (ex : Throwable){

        }

        MobileAds.initialize(this, object : OnInitializationCompleteListener {
            // The status is ignored, so startup does not wait for ad initialization.
            override fun onInitializationComplete(status: InitializationStatus?) = Unit

        })

    }

    fun activateMetrics() {
        val config = YandexMetricaConfig.newConfigBuilder(getString(R.string.yandex)).build()
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * Returns the name of the current process
     *
     * @return Process name or null if not found
     */
    private fun getProcessName(context: Context?): String? {
        if (context == null) {
            return null
        }
        // Compares this process's pid with each process ActivityManager reports and returns null
        // when none matches.
        val pid = Process.myPid()
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                return process.processName
            }
        }
        return null
    }

}
