/*
 * Hosts the navigation graph and, on top of it, a second container for overlay screens such as
 * connect, rate, reopen, bye and the ad fragment. Overlay changes are committed only while the
 * activity is resumed. Requests made while paused are stored in fields and replayed in onResume.
 * An overlay is cleared by swapping in TransparentFragment, but an AfterInterFragment blocks this
 * unless the removal is forced. An activity-scoped SharedViewModel carries signals to fragments,
 * such as reward loading and showing an ad on back navigation.
 */
package com.solvirel.kiwivpnfree.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.google.android.gms.ads.nativead.NativeAd
import com.solvirel.kiwivpnfree.App
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.alarm.AlarmHelper
import com.solvirel.kiwivpnfree.ui.after_ad.AfterInterFragment
import com.solvirel.kiwivpnfree.ui.bye.ByeExitFragment
import com.solvirel.kiwivpnfree.ui.bye.ByeFragment
import com.solvirel.kiwivpnfree.ui.common.BackListener
import com.solvirel.kiwivpnfree.ui.connect.ConnectFragment
import com.solvirel.kiwivpnfree.ui.rate.RateFragment
import com.solvirel.kiwivpnfree.ui.reopen.ReopenFragment
import com.solvirel.kiwivpnfree.ui.transparent.TransparentFragment
import com.solvirel.kiwivpnfree.ui.vpn.VpnFragment

class NavigationActivity : AppCompatActivity(), AfterInterFragment.OnDialogListener {

    companion object{
        const val KEY_RUNNING = "running"
        /**
         * Builds the launch intent; onCreate reads the flag back with a default of true and passes
         * it to the start destination.
         */
        fun newInstant(context: Context, isServiceRunning:Boolean):Intent{
            val intent = Intent(context, NavigationActivity::class.java)
            intent.putExtra(KEY_RUNNING, isServiceRunning)
            return intent
        }
    }

    private lateinit var navController: NavController
    private lateinit var sharedViewModel:SharedViewModel
    /**
     * Set in onResume and cleared in onPause; every overlay transaction checks it first.
     */
    private var isResume = false
    /**
     * Pending-work flags set while paused and consumed once in onResume.
     */
    private var isNeedRemoveFragment = false
    private var isNeedUpdateFragment = false
    private var screen:Screens? = null
    private var extra:Any? = null
    private var isServiceRunning = true
    /**
     * Latest native ad, kept so an AfterInterFragment created later can be filled with it;
     * destroyed in onDestroy.
     */
    private var nativeAd:NativeAd? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)
        sharedViewModel = ViewModelProviders.of(this).get(SharedViewModel::class.java)

        // The flag is read from the intent only on first creation; after recreation the field
        // keeps its initial value of true.
        if (savedInstanceState == null){
            isServiceRunning = intent.getBooleanExtra(KEY_RUNNING, true)
        }

        navController = Navigation.findNavController(this, R.id.fragmentContainerView)
        val args = Bundle()
        args.putBoolean(VpnFragment.KEY_RUNNING, isServiceRunning)
        // Setting the graph with args passes the running flag to the start destination.
        navController.setGraph(R.navigation.nav_graph, args)
        AlarmHelper.scheduleRepeatingElapsedNotification(applicationContext)
        AlarmHelper.enableBootReceiver(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        isResume = true

        // An app-level interstitial request becomes the REOPEN overlay, and the global flag is
        // cleared afterwards whether or not it was set.
        if (App.IS_NEED_SHOW_INTERSITIAL){
            showOtherScreens(Screens.REOPEN)
        }

        App.IS_NEED_SHOW_INTERSITIAL = false

        // Deferred work runs after REOPEN, so a pending forced removal or a pending screen
        // replaces the REOPEN overlay just shown.
        if (isNeedRemoveFragment){
            isNeedRemoveFragment = false
            hideScreens(true)
        }

        if (isNeedUpdateFragment){
            isNeedUpdateFragment = false
            // screen is non-null here because it is always stored together with
            // isNeedUpdateFragment.
            showOtherScreens(screen!!, extra)
        }

    }

    override fun onPause() {
        super.onPause()
        isResume = false
    }


    /**
     * Replaces the overlay with the requested screen, but shows nothing while an
     * AfterInterFragment fills the overlay, because hideScreens then returns false. While paused,
     * only the last request is kept: calling with RATE and then BYE stores only BYE.
     */
    fun showOtherScreens(screen: Screens, extra:Any? = null) {
        if (isResume){
            val isHide = hideScreens()
            if (isHide){
                val fragment:Fragment = when(screen){
                    Screens.CONNECT ->  {
                        val f = ConnectFragment()
                        val args = Bundle()
                        // CONNECT requires extra to be a Boolean; if extra is null or of another
                        // type, this cast throws.
                        args.putBoolean("launch", extra as Boolean )
                        f.arguments = args
                        f
                    }
                    Screens.RATE -> RateFragment()
                    Screens.REOPEN -> ReopenFragment()
                    Screens.BYE -> ByeFragment()
                    Screens.BYE_EXIT -> ByeExitFragment()
                    else -> {
                        // AFTER_INTER is the only enum value left for this branch; the fragment is
                        // filled right away if an ad has already arrived.
                        AfterInterFragment().apply {
                            nativeAd?.let { fillNative(it) }
                        }
                    }
                }
                supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
            }
        }else{
            // Remember the request and show it once the activity is resumed
            this.screen = screen
            this.extra = extra
            isNeedUpdateFragment = true
        }
    }

    /**
     * Stores the ad for AfterInterFragment instances created later and fills the one currently
     * shown, if there is one.
     */
    fun showNativeInAfterInterFragment(nativeAd: NativeAd){
        this.nativeAd = nativeAd
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment is AfterInterFragment) fragment.fillNative(nativeAd)
    }

    /**
     * Returns false only when an AfterInterFragment is in the overlay and isForce is false.
     * Otherwise it clears the overlay now, or on the next onResume if paused, and returns true.
     */
    fun hideScreens(isForce:Boolean = false):Boolean{
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (fragment is AfterInterFragment && !isForce){
             return false
        }
        if (isResume){
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, TransparentFragment()).commit()
        }else{
            isNeedRemoveFragment = true
        }
        return true
    }


    override fun  onReward() {
        sharedViewModel.needLoadReward.value = true
    }

    override fun onBackPressed() {

        // A BackListener in the overlay makes this method do nothing, so the navigation back stack
        // stays as it is.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) is BackListener){

        }else{

            val graph = navController.graph
            val startFragment = graph.startDestination

            val currentDestination = navController.currentDestination
            // Back from the graph's start destination shows the BYE overlay instead of leaving.
            // From any other destination it pops one entry, and leaving serversFragment first
            // raises needShowAd.
            if (currentDestination != null && startFragment == currentDestination.id){
                showOtherScreens(Screens.BYE)
            }else{
                if (currentDestination != null && R.id.serversFragment == currentDestination.id){
                    sharedViewModel.needShowAd.value = true
                }
                navController.popBackStack()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the native ad held for the overlay.
        nativeAd?.destroy()
    }

    fun openEmpty(view: View) {

    }


}
