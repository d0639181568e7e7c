package com.solvirel.kiwivpnfree

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.MobileAds
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.solvirel.kiwivpnfree.data.network.NetService
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.ui.after_ad.AfterInterFragment
import org.kodein.di.direct
import org.kodein.di.generic.instance
import com.solvirel.kiwivpnfree.service.SocksVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import stubs.ProxyApiServer
import java.time.Duration

/**
 * Does the Android host's part that Robolectric leaves out, and no more: it runs the main looper
 * against a clock, creates the activities the app starts (from the launcher on), creates the
 * service the app starts and destroys it once it stops itself, and hands that service's binder to
 * the app's bindService. It also serves the proxy API stand-in on a free localhost port.
 */
class AppHost : AutoCloseable {
    val api = ProxyApiServer()
    val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val activities = ArrayList<ActivityController<out Activity>>()
    private var service = prepareService()

    init {
        System.setProperty(NetService.API_URL_PROPERTY, api.url)
        MobileAds.failNextLoad = false
        FirebaseRemoteConfig.serverValues = null
        App.IS_NEED_SHOW_INTERSITIAL = false
        // The user has granted the VPN consent.
        ShadowVpnService.setPrepareResult(null)
        // Robolectric does not install the manifest's content providers.
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
    }

    val top: Activity
        get() = activities.last().get()

    val prefs: PreferenceProvider by lazy { (app as App).kodein.direct.instance<PreferenceProvider>() }

    /** The nav graph's current screen and the overlay screen of the main activity. */
    val screen: Fragment?
        get() = (top as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainerView)
            ?.childFragmentManager?.primaryNavigationFragment
    val overlay: Fragment?
        get() = (top as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    fun text(id: Int): String = top.findViewById<TextView>(id)?.text?.toString() ?: ""

    /** Clicks a view of the top activity and runs the app on for a moment. */
    fun click(id: Int) {
        top.findViewById<View>(id).performClick()
        runFor(100)
    }

    /** With the proxy API down, launches the app and waits until its first-open connect has failed. */
    fun launchIdle(): Activity {
        api.close()
        launch()
        runUntil { text(com.google.android.material.R.id.snackbar_text).isNotEmpty() }
        return top
    }

    /**
     * Launches the app and waits until its first-open connect has ended in the after-ad screen,
     * which it closes.
     */
    fun launchConnected(): Activity {
        launch()
        runUntil { (overlay as? AfterInterFragment)?.view != null }
        click(R.id.tvGetLater)
        return top
    }

    /** The app's service while the host runs it. */
    var vpnService: SocksVpnService? = null
        private set

    /** Opens the launcher activity from the manifest and runs until the next screen is up. */
    fun launch(): Activity {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(launcher)
        runUntil { top.componentName != launcher.component }
        return top
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activities.add(Robolectric.buildActivity(type, intent).setup())
    }

    private fun prepareService(): ServiceController<SocksVpnService> {
        val controller = Robolectric.buildService(SocksVpnService::class.java)
        val intent = Intent(app, SocksVpnService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, controller.get().onBind(intent))
        return controller
    }

    private fun serve() {
        // A start of the app's service carries the profile; a bind carries nothing.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.extras != null) vpnService = service.withIntent(intent).create().startCommand(0, 1).get()
        }
        if (vpnService != null && shadowOf(vpnService).isStoppedBySelf) {
            // The next service's binder is registered first: destroying runs the looper, in
            // which the app may already start and bind the next one.
            val stopped = service
            service = prepareService()
            vpnService = null
            stopped.destroy()
        }
        val next = shadowOf(app).peekNextStartedActivity()
        if (next?.component?.packageName == app.packageName) {
            shadowOf(app).nextStartedActivity
            activities.lastOrNull()?.takeIf { !it.get().isFinishing && it.state.isAtLeast(Lifecycle.State.RESUMED) }?.pause()
            start(next)
        }
        for (i in activities.indices.reversed()) {
            if (activities[i].get().isFinishing) {
                end(activities.removeAt(i))
                // The one below a finished top comes back to the front.
                if (i == activities.size) activities.lastOrNull()?.takeIf { !it.state.isAtLeast(Lifecycle.State.RESUMED) }?.resume()
            }
        }
    }

    private val ActivityController<out Activity>.state
        get() = (get() as LifecycleOwner).lifecycle.currentState

    private fun stop(controller: ActivityController<out Activity>) {
        val state = controller.state
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop()
    }

    private fun end(controller: ActivityController<out Activity>) {
        stop(controller)
        controller.destroy()
    }

    /**
     * Runs the app until the condition holds or the timeout (on the app's clock) ends; the clock
     * runs four times as fast as the wall clock.
     */
    fun runUntil(timeoutMs: Long = 120_000, condition: () -> Boolean): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (true) {
            serve()
            if (condition()) return true
            while (!looper.isIdle) {
                looper.runOneTask()
                serve()
                if (condition()) return true
            }
            if (SystemClock.uptimeMillis() >= deadline) return false
            Thread.sleep(5)
            ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        }
    }

    fun runFor(ms: Long) {
        runUntil(ms) { false }
    }

    /** The app goes to the background and comes back, as when the user switches apps. */
    fun leaveAndReturn() {
        activities.last().pause().stop()
        runFor(1000)
        activities.last().restart().resume()
        runFor(100)
    }

    /**
     * Stops the app's activities and lets the process lifecycle see it, so that it starts afresh in
     * the next test; then ends them.
     */
    override fun close() {
        activities.reversed().forEach(::stop)
        runFor(1000)
        activities.reversed().forEach(::end)
        api.close()
    }
}
