/*
 * Runs the main VPN screen. It binds to SocksVpnService to learn whether the tunnel is running,
 * and it turns an integer status in NavigationViewModel.statusLiveData into button, animation and
 * timer states. A connect request calls viewModel.load(). The proxyConfig observer then builds a
 * Profile and sets status 3, which leads to VPN consent through startVpn and onActivityResult
 * before Utility.startVpn runs and the binder is made again. Remaining time is stored in
 * preferenceProvider.countSeconds, and the inner Timer counts it down only while status is 6 and
 * the fragment is resumed. Two AdHelper instances load interstitials and natives, and their
 * callbacks move the status to 6 or add reward time.
 */
package com.solvirel.kiwivpnfree.ui.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.material.snackbar.Snackbar
import com.solvirel.kiwivpnfree.IVpnService
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.setAllEnabled
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.ad.InterCallback
import com.solvirel.kiwivpnfree.ad.NativeCallBack
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.service.SocksVpnService
import com.solvirel.kiwivpnfree.ui.main.MainViewModelFactory
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.main.NavigationViewModel
import com.solvirel.kiwivpnfree.ui.main.Screens
import com.solvirel.kiwivpnfree.ui.main.SharedViewModel
import com.solvirel.kiwivpnfree.ui.transparent.TransparentActivity
import com.solvirel.kiwivpnfree.utils.Images
import com.solvirel.kiwivpnfree.utils.NetworkUtils
import com.solvirel.kiwivpnfree.utils.Profile
import com.solvirel.kiwivpnfree.utils.Utility
import kotlinx.android.synthetic.main.fragment_vpn.*
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein
import org.kodein.di.generic.instance

class VpnFragment : Fragment(R.layout.fragment_vpn), InterCallback, NativeCallBack,
    KodeinAware {
    override val kodein by kodein()
    internal val preferenceProvider: PreferenceProvider by instance()
    private val factory: MainViewModelFactory by instance()
    private lateinit var viewModel: NavigationViewModel
    private lateinit var sharedViewModel: SharedViewModel

    /**
     * Status codes handled in updateStatus: -1 idle, 0 connecting animation, 1 and 2 errors that
     * fall back to -1, 3 profile ready so consent and start follow, 4 time used up, 5 sets
     * needLaunchConnectingLiveData, 6 running.
     */
    private var status = -1
    /**
     * Remaining time in milliseconds. onResume refreshes it from countSeconds and each Timer tick
     * updates it. At 0, showTimer does nothing and updateTime sets status 4.
     */
    private var millisUntilFinish: Long = 0
    /**
     * Gates showTimer so the countdown only starts while the fragment is resumed.
     */
    private var isResume = false
    private var timer: Timer? = null
    /**
     * True while a user-started connect or reconnect is in progress. During that time
     * updateLocalStatus ignores the binder and stopVpn leaves the status alone. updateStatus
     * clears it on -1, 4, 0 and 6.
     */
    private var isUserLaunched = false
    private val inBits: Boolean = true
    private var profile: Profile? = null
    /**
     * Set while a reconnect stops the running tunnel. While it is set, a server status of -1 does
     * not reset the UI to idle, so the stop does not cancel the new start.
     */
    private var isFixLaunch = false
    /**
     * Serves connect-time and reward interstitials with this fragment as callback, and the native
     * shown in rlAd.
     */
    internal var adHelper = AdHelper(true)
    /**
     * Serves the interstitial preloaded before opening the server list and shown only on request,
     * and the native kept in nativeAdDialog.
     */
    internal var adHelper2 = AdHelper(false)
    /**
     * Mirrors whether the CONNECT screen is shown. While true, status 6 does not hide it, the rate
     * screen is not offered, and loadAd does not allow the connect interstitial to show right
     * after loading.
     */
    internal var isLoadingShow = false
    private var nativeAd: NativeAd? = null
    internal var nativeAdDialog: NativeAd? = null
    /**
     * True between a reward request and the interstitial outcome. onInterShowed grants 3600 s,
     * onInterFailed shows an error, and onInterClosed does not force status 6 while it is still
     * set.
     */
    private var isNeedReward = false
    /**
     * Read from the KEY_RUNNING argument, which defaults to true. When false, the first
     * updateLocalStatus may auto-connect.
     */
    private var isServiceRunning = false
    /**
     * Together with afterLaunching, this opens a one-time window of 2000 ms after onCreate in
     * which updateLocalStatus runs its launch behaviour. afterLaunching is cleared on first use.
     */
    private var timeLaunched = 0L
    private var afterLaunching = false
    /**
     * AIDL proxy to SocksVpnService. It is null before binding completes, after a disconnect and
     * after stopVpn.
     */
    private var binder: IVpnService? = null
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Status is reconciled here as well, because the updateLocalStatus in onResume may
            // have run before binding finished, when isRunning was still false.
            this@VpnFragment.binder = IVpnService.Stub.asInterface(binder)
            updateLocalStatus()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            this@VpnFragment.binder = null
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this, factory).get(NavigationViewModel::class.java)
        sharedViewModel =
            ViewModelProviders.of(requireActivity()).get(SharedViewModel::class.java)
        timeLaunched = System.currentTimeMillis()
        afterLaunching = true
        // Arguments are read only on a fresh creation. After recreation isServiceRunning keeps its
        // field default of false.
        if (savedInstanceState == null) {
            isServiceRunning = requireArguments().getBoolean(KEY_RUNNING, true)
        }
        // Flags 0 mean the bind does not create the service. The connection arrives only once the
        // service exists.
        createBinder()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initObservers()
    }

    /**
     * Binds only when no binder is held, so it can be called again after a VPN start without
     * double binding.
     */
    private fun createBinder() {
        if (binder == null) {
            requireContext().bindService(
                Intent(requireContext(), SocksVpnService::class.java),
                connection,
                0
            )
        }
    }

    /**
     * Shows nothing when the view or the coordinator layout is gone.
     */
    private fun showMessage(messageRes: Int) {
        view?.let {
            if (coordinator != null)
                Snackbar.make(coordinator, messageRes, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun initUI() {
        updateTitle()
        // rlOff is visible only in status 6.
        rlOff.setOnClickListener {
            stopVpn()
        }
        rlOn.setOnClickListener {
            // Status 4 means no time is left, so the message is shown again instead of connecting.
            // Statuses 6 and 0 are ignored so a running or connecting tunnel is not started twice.
            if (status == 4) {
                showMessage(R.string.nav_time)
                return@setOnClickListener
            }
            if (status != 6 && status != 0) {
                viewModel.load()
                isUserLaunched = true
            }
        }
        // Preloads the adHelper2 interstitial without allowing it to show. showAd or REQUEST_PROXY
        // shows it later.
        llProxy.setOnClickListener {
            loadInter()
            findNavController().navigate(R.id.action_vpnFragment_to_serversFragment)
        }
        tvFix.setOnClickListener {
            // The reconnect order matters. isUserLaunched is set first so stopVpn does not push
            // -1, load fetches the new config, and isFixLaunch blocks the server's -1 caused by
            // stopping the old tunnel.
            if (status == 0 || status == -1) return@setOnClickListener
            isUserLaunched = true
            viewModel.load()
            isFixLaunch = true
            stopVpn()
        }
        ivSettings.setOnClickListener {
            findNavController().navigate(R.id.action_vpnFragment_to_settingsFragment)
        }
        llAddTime.setOnClickListener {
            loadRewardInter()
        }
        // Reuses an already loaded native when the view is recreated.
        nativeAd?.let {
            AdHelper.populateNativeAdView(layoutInflater, it, rlAd)
        }
    }

    /**
     * The arc slides up by its own height over 1.5 s and stays there. It then bobs by 10% of its
     * height back and forth without end while ivPb spins. stopTranslateAnimation ends both.
     */
    private fun startTranslateAnimation() {
        val transAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f
        )
        transAnimation.duration = 1500
        transAnimation.fillAfter = true
        transAnimation.setAnimationListener(object :
            Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                val transAnimation1 = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.1f
                )
                transAnimation1.repeatCount = Animation.INFINITE
                transAnimation1.repeatMode = Animation.REVERSE
                transAnimation1.duration = 1500
                ivArc.startAnimation(transAnimation1)
            }
        })
        ivArc.startAnimation(transAnimation)
        val rotationAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_indefinitely)
        ivPb.startAnimation(rotationAnimation)
    }

    private fun stopTranslateAnimation() {
        // Resets the offset and clears both animations, because the infinite repeats never end on
        // their own.
        ivArc.translationY = 0f
        ivArc.clearAnimation()
        ivPb.clearAnimation()
    }

    private fun initObservers() {
        viewModel.statusLiveData.observe(viewLifecycleOwner, Observer {
            // Value 3 is skipped here. Status 3 is entered only by the proxyConfig observer below,
            // which first builds the profile that startVpn needs.
            if (it == null || it != 3) {
                status = it
                updateStatus()
            }
        })
        // Builds a Profile in the "profile" shared preferences with username and password auth,
        // then sets status 3 to start the VPN. The value is reset to null afterwards, so a later
        // observer sees null and returns instead of starting again.
        viewModel.proxyConfigLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            preferenceProvider.proxyId = it.id
            profile = Profile(requireContext().getSharedPreferences("profile", AppCompatActivity.MODE_PRIVATE), getString(R.string.prof_default))
            profile?.setIsUserpw(true)
            profile?.server = it.address
            profile?.port = it.port
            profile?.username = it.username
            profile?.password = it.password
            status = 3
            updateStatus()
            viewModel.proxyConfigLiveData.value = null
        })

        viewModel.networkSpeedLivaData.observe(viewLifecycleOwner, Observer {
            // Speeds are shown only while running. Every other status shows zero for both
            // directions.
            if (status == 6) {
                tvUp.text = NetworkUtils.parseSpeed(it.first, inBits)
                tvDown.text = NetworkUtils.parseSpeed(it.second, inBits)
            } else {
                tvUp.text = NetworkUtils.parseSpeed(0.0, inBits)
                tvDown.text = NetworkUtils.parseSpeed(0.0, inBits)
            }
        })
        // Started after the speed observer is registered so the first values are shown.
        viewModel.launchMeasureNetworkSpeed()

        viewModel.statusServerLivaData.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            // Server status 5 loads the connect interstitial and natives. Server status -1 returns
            // the UI to idle unless a reconnect is in progress. The value is cleared after
            // handling so it is acted on once.
            when (it) {
                5 -> {
                    loadAd(true)
                }
                -1 -> {
                    if (!isFixLaunch)
                        viewModel.statusLiveData.value = -1
                }
            }
            viewModel.statusServerLivaData.value = null
        })
        viewModel.launchObserveStatusServer()

        // Runs the same reconnect sequence as tvFix when another screen changes the proxy.
        sharedViewModel.needUpdateProxy.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            isUserLaunched = true
            viewModel.load()
            isFixLaunch = true
            stopVpn()
            sharedViewModel.needUpdateProxy.value = null
        })
        sharedViewModel.needShowAd.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            showAd()
            sharedViewModel.needShowAd.value = null
        })
        // Allows adHelper to show its interstitial. A loaded ad is shown at once, INTER_NONE hides
        // the connect overlay, and any other status leaves the overlay up.
        sharedViewModel.timeConnectingEndedLiveData.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            adHelper.setCanShowInterAfterLoading(true)
            if (adHelper.interStatus == AdHelper.INTER_LOADED) {
                adHelper.showLoadedAd(requireActivity())
            } else if (adHelper.interStatus == AdHelper.INTER_NONE) {
                showAutoConnect(false)
            }
            sharedViewModel.timeConnectingEndedLiveData.value = null
        })
        sharedViewModel.needLoadReward.observe(viewLifecycleOwner, Observer {
            if (it == null) return@Observer
            loadRewardInter()
            sharedViewModel.needLoadReward.value = null
        })
    }

    /**
     * Loads only when adHelper2 has nothing, so repeated server-list visits do not start new
     * loads.
     */
    private fun loadInter() {
        if (adHelper2.interStatus == AdHelper.INTER_NONE) {
            adHelper2.setCanShowInterAfterLoading(false)
            adHelper2.initInterAds(requireActivity(), null)
        }
    }

    fun showAd() {
        if (adHelper2.interStatus == AdHelper.INTER_LOADED) {
            adHelper2.setCanShowInterAfterLoading(true)
            adHelper2.showLoadedAd(requireActivity())
        }
    }

    /**
     * Reconciles with the service, then reloads the remaining time from countSeconds. For example,
     * 3600 s becomes 3,600,000 ms. The rate screen is offered only when running, with no overlay,
     * and after more than one launch.
     */
    override fun onResume() {
        super.onResume()
        isResume = true
        adHelper.setResume(true, requireActivity())
        adHelper2.setResume(true, requireActivity())
        updateLocalStatus()
        millisUntilFinish = preferenceProvider.countSeconds.toLong() * 1000L
        showTimer()
        if (preferenceProvider.isNeedShowRate && status == 6 && !isLoadingShow)
            if (preferenceProvider.amountLaunch > 1)
                (requireActivity() as NavigationActivity).showOtherScreens(Screens.RATE)
    }

    /**
     * Cancels the countdown. onResume rebuilds it from countSeconds.
     */
    override fun onPause() {
        super.onPause()
        isResume = false
        adHelper.setResume(false, requireActivity())
        adHelper2.setResume(false, requireActivity())
        timer?.cancel()
    }

    private fun isRunning(): Boolean {
        // Reports false whenever no service is bound.
        return binder?.isRunning ?: false
    }
     /**
      * Skipped during a user-started connect. If the tunnel is not running within 2 s of onCreate
      * and the launch was not flagged as running, it auto-connects once: it grants 10 s when
      * countSeconds is 0, shows CONNECT, and calls load after 2 s. If the tunnel is running, the
      * status becomes 6, and within that same window the overlay and ads are triggered once.
      */
     fun updateLocalStatus() {
         if (isUserLaunched) return
         var localStatus = -1
         if (!isRunning()) {
             if (!isServiceRunning && System.currentTimeMillis() - timeLaunched < 2000 && afterLaunching) {
                 afterLaunching = false
                 if (preferenceProvider.countSeconds == 0)
                     preferenceProvider.countSeconds = preferenceProvider.countSeconds + 10
                 showAutoConnect(true)
                 Handler(Looper.myLooper()!!).postDelayed({
                     viewModel.load()
                 }, 2000)
             }
         } else {
             localStatus = 6
             if (System.currentTimeMillis() - timeLaunched < 2000 && afterLaunching) {
                 afterLaunching = false
                 showAutoConnect(true)
                 loadAd(true)
             }
         }
         // Sets the value only when it differs, so observers do not re-run updateStatus for the
         // same status.
         if (viewModel.statusLiveData.value == null || viewModel.statusLiveData.value != localStatus)
                 viewModel.statusLiveData.value = localStatus
    }

    /**
     * Does nothing when not bound. Errors from stop are only printed. The binder is dropped and
     * unbound before the status changes. A reconnect skips the -1 because load will set the next
     * status.
     */
    private fun stopVpn() {
        if (binder == null) {
            return
        }
        try {
            binder!!.stop()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        binder = null
        requireContext().unbindService(connection)
        if (!isUserLaunched)
            viewModel.statusLiveData.value = -1
    }

    private fun startVpn() {
        // prepare returns null when consent is already given. In that case onActivityResult is
        // called directly with RESULT_OK, so both paths continue in one place.
        val intent = VpnService.prepare(requireContext())
        if (intent != null)
            startActivityForResult(intent, REQUEST_VPN)
        else onActivityResult(REQUEST_VPN, Activity.RESULT_OK, null)
    }


    private fun updateStatus() {
        when (status) {
            -1, 4 -> {
                isFixLaunch = false
                isUserLaunched = false
                stopTranslateAnimation()
                ivWorld.visibility = View.INVISIBLE
                ivShield.visibility = View.INVISIBLE
                rlOn.visibility = View.VISIBLE
                rlOff.visibility = View.INVISIBLE
                ivPb.visibility = View.INVISIBLE
                tvUp.visibility = View.INVISIBLE
                tvDown.visibility = View.INVISIBLE

                // Stops ticks so updateTime no longer overwrites the idle or time-up text in
                // tvStatus.
                stopTimer()
                if (status == -1)
                    tvStatus.setText(R.string.nav_tap)
                else
                    tvStatus.setText(R.string.nav_time)
            }
            0 -> {
                isFixLaunch = false
                isUserLaunched = false
                startTranslateAnimation()
                ivWorld.visibility = View.INVISIBLE
                ivShield.visibility = View.INVISIBLE
                rlOn.visibility = View.INVISIBLE
                rlOff.visibility = View.INVISIBLE
                ivPb.visibility = View.VISIBLE
                tvStatus.setText(R.string.nav_connecting)
                stopTimer()
            }
            1 -> {
                showAutoConnect(false)
                showMessage(R.string.error_internet)
                // Setting -1 goes back through the status observer and re-runs updateStatus with
                // the idle layout.
                viewModel.statusLiveData.value = -1

            }
            2 -> {
                showAutoConnect(false)
                showMessage(R.string.error)
                viewModel.statusLiveData.value = -1

            }
            3 -> {
                isFixLaunch = false
                // Clears isFixLaunch because the reconnect has reached its start step.
                startVpn()
            }
            5 -> {
                sharedViewModel.needLaunchConnectingLiveData.value = true
            }
            6 -> {
                // While an ad flow keeps the overlay up, it is left for the ad callbacks to hide.
                if (!isLoadingShow)
                    showAutoConnect(false)
                stopTranslateAnimation()
                ivWorld.visibility = View.VISIBLE
                ivShield.visibility = View.VISIBLE
                rlOn.visibility = View.INVISIBLE
                rlOff.visibility = View.VISIBLE
                ivPb.visibility = View.INVISIBLE
                tvUp.visibility = View.VISIBLE
                tvDown.visibility = View.VISIBLE
                showTimer()
                isUserLaunched = false
            }
        }
    }


    /**
     * Records the overlay state, then shows or hides screens on the host. The host must be a
     * NavigationActivity.
     */
    private fun showAutoConnect(isShow: Boolean) {
        isLoadingShow = isShow
        if (isShow)
            (requireActivity() as NavigationActivity).showOtherScreens(
                Screens.CONNECT,
                isServiceRunning
            )
        else (requireActivity() as NavigationActivity).hideScreens()
    }

    private fun showTimer()
    {
        // Starts only with time left, while running and resumed. Any older timer is cancelled
        // first. For example, 3,600,000 ms ticks every 1000 ms.
        if (millisUntilFinish != 0L && status == 6 && isResume) {
            timer?.cancel()
            timer = Timer(millisUntilFinish, 1000)
            timer!!.start()
        }
    }

    private fun stopTimer()
    {
        timer?.cancel()
    }

    /**
     * At 0 the status becomes 4. Otherwise the remaining time is shown as H:M:S. For example,
     * 3,725,000 ms is 3725 s, which shows 01:02:05.
     */
    private fun updateTime() {
        if (millisUntilFinish == 0L)
            viewModel.statusLiveData.value = 4
        else {
            val time = millisUntilFinish / 1000

            tvStatus.text = String.format("%02d:%02d:%02d", time / 3600, (time % 3600) / 60, time % 60);
        }
    }

    /**
     * Runs only while attached. If interstitials are disabled and no overlay is up, onInterShowed
     * and onInterClosed are called directly, so the flow still reaches status 6 and the follow-up
     * screen.
     */
    private fun loadAd(isNeedLoadInter: Boolean)
    {
        if (activity != null) {
            MobileAds.initialize(requireContext())
            {
                if (preferenceProvider.interType == PreferenceProvider.INTER_DISABLED) {
                    if (!isLoadingShow) {
                        onInterShowed()
                        onInterClosed()
                    }
                } else if (isNeedLoadInter) {
                    adHelper.setCanShowInterAfterLoading(!isLoadingShow)
                    adHelper.initInterAds(requireActivity(), this)
                }

                if (preferenceProvider.nativeType != PreferenceProvider.NATIVE_DISABLED) {
                    adHelper.initNative(requireActivity(), this)
                    // Each adHelper2 native replaces nativeAdDialog. The previous one is
                    // destroyed, and the new one is handed to NavigationActivity.
                    adHelper2.initNative(requireActivity(), object : NativeCallBack {
                        override fun onNativeLoaded(nativeAd: NativeAd) {
                            super.onNativeLoaded(nativeAd)
                            nativeAdDialog?.destroy()
                            nativeAdDialog = nativeAd
                            (requireActivity() as NavigationActivity).showNativeInAfterInterFragment(
                                nativeAdDialog!!
                            )
                        }
                    })
                }
            }
        }
    }

    /**
     * Swaps the button for the loader. With interstitials disabled, 3600 s are added at once; for
     * example, 120 s becomes 3720 s, which is 3,720,000 ms, and the timer restarts. Otherwise the
     * interstitial loads with showing allowed, and onInterShowed grants the time.
     */
    fun loadRewardInter() {
        llAddTime.visibility = View.INVISIBLE
        lavLoad.visibility = View.VISIBLE
        lavHand.visibility = View.INVISIBLE
        MobileAds.initialize(requireContext())
        {
            isNeedReward = true
            if (preferenceProvider.interType == PreferenceProvider.INTER_DISABLED) {
                preferenceProvider.countSeconds = preferenceProvider.countSeconds + 3600
                millisUntilFinish = preferenceProvider.countSeconds * 1000L
                isNeedReward = false
                llAddTime.visibility = View.VISIBLE
                lavLoad.visibility = View.INVISIBLE
                lavHand.visibility = View.VISIBLE
                timer?.cancel()
                showTimer()
            } else {
                adHelper.setCanShowInterAfterLoading(true)
                adHelper.initInterAds(requireActivity(), this)
            }
        }
    }

    /**
     * Skipped once the view is gone. The previous native is destroyed before the new one is kept.
     * NATIVE_NO_CLICK disables every view inside rlAd.
     */
    override fun onNativeLoaded(nativeAd: NativeAd) {
        super.onNativeLoaded(nativeAd)
        if (rlAd == null) return
        this.nativeAd?.destroy()
        this.nativeAd = nativeAd
        AdHelper.populateNativeAdView(layoutInflater, nativeAd, rlAd)
        if (preferenceProvider.nativeType == PreferenceProvider.NATIVE_NO_CLICK) {
            rlAd.setAllEnabled(false)
        }
    }

    override fun onInterShowed() {
        super.onInterShowed()
        // Grants the reward only once, clearing the flag before adding 3600 s.
        if (isNeedReward) {
            isNeedReward = false
            preferenceProvider.countSeconds = preferenceProvider.countSeconds + 3600
        }
        llAddTime.visibility = View.VISIBLE
        lavLoad.visibility = View.INVISIBLE
        lavHand.visibility = View.VISIBLE
        // With INTER_NO_CLICK, TransparentActivity is started 50 ms after showing and
        // onInterClosed is called directly.
        if (preferenceProvider.interType == PreferenceProvider.INTER_NO_CLICK) {
            Handler(Looper.myLooper()!!).postDelayed({
                startActivity(Intent(requireContext(), TransparentActivity::class.java))
                onInterClosed()
            }, 50)

        }
    }

    override fun onInterFailed() {
        super.onInterFailed()
        // A failed reward request shows an error and restores the button. The overlay is hidden in
        // every case.
        if (isNeedReward) {
            isNeedReward = false
            showMessage(R.string.error)
            llAddTime.visibility = View.VISIBLE
            lavHand.visibility = View.VISIBLE
            lavLoad.visibility = View.INVISIBLE
        }
        showAutoConnect(false)
    }

    override fun onInterClosed() {
        super.onInterClosed()
        if (activity != null) {
            showAutoConnect(false)
            // Without a pending reward, the status is forced to 6 and the AFTER_INTER screen is
            // shown.
            if (!isNeedReward) {
                viewModel.statusLiveData.value = 6
                (requireActivity() as NavigationActivity).showOtherScreens(Screens.AFTER_INTER)
                Handler(Looper.myLooper()!!).postDelayed({
                    // The dialog native is shown 1 s after the follow-up screen, and only if it
                    // has loaded and the fragment is still attached.
                    if (nativeAdDialog != null && activity != null) {
                        (requireActivity() as NavigationActivity).showNativeInAfterInterFragment(
                            nativeAdDialog!!
                        )
                    }
                }, 1000)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_VPN -> {
                // Without consent the UI goes back to idle and the connect overlay is hidden.
                if (resultCode != Activity.RESULT_OK) {
                    viewModel.statusLiveData.value = -1
                    showAutoConnect(false)
                    return
                }
                // Without a profile nothing starts. Otherwise status 5 is set, the service is
                // started and a new binding is made.
                if (profile != null) {
                    viewModel.statusLiveData.value = 5
                    Utility.startVpn(requireContext(), profile!!)
                    createBinder()
                }

            }
            REQUEST_PROXY -> {
                // A changed proxy runs the reconnect sequence and refreshes the title. Otherwise
                // the preloaded adHelper2 interstitial is shown if it is ready.
                if (resultCode == Activity.RESULT_OK) {
                    isUserLaunched = true
                    viewModel.load()
                    isFixLaunch = true
                    stopVpn()
                    updateTitle()
                }
                else if (adHelper2.isInterLoaded) {
                    adHelper2.setCanShowInterAfterLoading(true)
                    adHelper2.showLoadedAd(requireActivity())
                }
            }
        }
    }

    /**
     * Uses the saved server's locale and latency icons; for example, latency 2 loads ic_latency_2.
     * With no saved server, the "all" flag and ic_latency_4 are shown.
     */
    private fun updateTitle() {
        val server = preferenceProvider.server
        if (server != null) {
            Images.loadFromAsset(ivCountry, server.locale)
            Images.loadFromAsset(ivLatency, "ic_latency_" + server.latency)
            tvServer.text = server.name
        } else {
            tvServer.text = getString(R.string.nav_smart_connect)
            Images.loadFromAsset(ivCountry, "all")
            Images.loadFromAsset(ivLatency, "ic_latency_4")
        }
    }



    companion object {
        const val REQUEST_VPN = 111
        const val REQUEST_PROXY = 222
        val KEY_RUNNING = "running"
        /**
         * Puts the running flag into the arguments that onCreate reads on a fresh creation.
         */
        fun newInstance(isServiceRunning: Boolean): VpnFragment {
            val fragment = VpnFragment()
            val bundle = Bundle()
            bundle.putBoolean(KEY_RUNNING, isServiceRunning)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Releases both natives and both ad helpers before unbinding.
     */
    override fun onDestroy() {
        nativeAd?.destroy()
        nativeAdDialog?.destroy()
        adHelper.destroy()
        adHelper2.destroy()
        // Ends the binding made in onCreate or after a start; unbindService throws if stopVpn
        // already ended it.
        try {
            requireContext().unbindService(connection)
        } catch (e: IllegalArgumentException) {
        }
        super.onDestroy()
    }

    /**
     * Updates the fragment's millisUntilFinish on each 1 s tick. onFinish sets it to 0 so
     * updateTime moves the status to 4.
     */
    inner class Timer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            millisUntilFinish = 0
            updateTime()
        }

        override fun onTick(millisUntilFinished: Long) {
            millisUntilFinish = millisUntilFinished
            updateTime()
        }
    }
}
