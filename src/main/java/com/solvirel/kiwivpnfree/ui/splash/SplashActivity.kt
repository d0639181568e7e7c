/*
 * Shows a splash screen, counts launches and refreshes remote ad settings, then opens
 * NavigationActivity with whether the VPN service reports it is running. A one-second delayed
 * remote-config fetch calls launchActivity whether or not it succeeds. launchActivity navigates
 * only while resumed; otherwise it sets a flag that onResume consumes. Meanwhile the activity
 * binds to SocksVpnService to read its running state.
 */
package com.solvirel.kiwivpnfree.ui.splash

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.solvirel.kiwivpnfree.App
import com.solvirel.kiwivpnfree.IVpnService
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.service.SocksVpnService
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class SplashActivity : AppCompatActivity(), KodeinAware {

    override val kodein by closestKodein()
    private val preferenceProvider: PreferenceProvider by instance()

    private var binder: IVpnService? = null

    private var isResume = false
    private var isNeedLaunchNext = false
    internal val remoteConfig: FirebaseRemoteConfig = Firebase.remoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // The persisted counter grows on every onCreate, including recreation after a
        // configuration change.
        preferenceProvider.amountLaunch = preferenceProvider.amountLaunch + 1
        App.IS_NEED_SHOW_INTERSITIAL = false
        Handler(Looper.myLooper()!!).postDelayed({
            // Passing this scopes the listener to the activity, so it is removed once the activity
            // stops.
            remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    // Stored only on success; after a failed fetch the previously saved ad types
                    // stay in place.
                    preferenceProvider.interType = remoteConfig.getLong("inter_status").toInt()
                    preferenceProvider.nativeType = remoteConfig.getLong("native_status").toInt()
                }
                launchActivity()
            }
        }, 1000)
        createBinder()
    }

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = IVpnService.Stub.asInterface(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
        }
    }

    private fun createBinder() {
        if (binder == null) {
            val i = Intent(this, SocksVpnService::class.java)
            // Flags 0 omits BIND_AUTO_CREATE, so a service that is not already running is not
            // started and binder stays null.
            bindService(i, connection, 0)
        }
    }

    override fun onResume() {
        super.onResume()
        isResume = true
        // Finishes a launch deferred while paused. The flag is cleared first so the launch runs
        // once.
        if (isNeedLaunchNext) {
            isNeedLaunchNext = false
            launchActivity()
        }
    }

    private fun isRunning(): Boolean {
        // Reports false when no connection exists yet, for example if the fetch completes before
        // binding.
        val binder = binder ?: return false
        return binder.isRunning
    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService can throw when no binding was registered; the exception is swallowed so
        // destruction continues.
        try {
            unbindService(connection)
            binder = null
        } catch (e: Exception) {

        }
    }

    internal fun launchActivity() {
        if (isResume) {
            startActivity(NavigationActivity.newInstant(this, isRunning()))
            // Removes the splash from the back stack so Back does not return to it.
            finish()
        } else isNeedLaunchNext = true

    }
}
