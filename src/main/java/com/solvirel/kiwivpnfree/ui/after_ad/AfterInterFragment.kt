/*
 * Shows a screen where the user can either leave or load an ad to earn a reward. A click on
 * llAddTime runs loadRewardInter, which either grants the reward after a delay or asks AdHelper
 * for an interstitial; AdHelper then answers through onInterShowed or onInterFailed. A native ad
 * may be handed in through fillNative before or after the view exists, and onViewCreated places it
 * if it came first. Each exit path goes through onBackPressed, which asks NavigationActivity to
 * hide its screens.
 */
package com.solvirel.kiwivpnfree.ui.after_ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.ads.nativead.NativeAd
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.ad.InterCallback
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.setAllEnabled
import com.solvirel.kiwivpnfree.ui.common.BackListener
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.transparent.TransparentActivity

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein
import org.kodein.di.generic.instance

class AfterInterFragment : Fragment(R.layout.fragment_after_inter), BackListener, InterCallback,
    KodeinAware {

    override val kodein by kodein()
    /**
     * Injected through Kodein; read for interType and nativeType, and written for countSeconds.
     */
    private val preferenceProvider: PreferenceProvider by instance()

    /**
     * Host activity, set in onAttach and cleared in onDetach; the delayed reward in
     * loadRewardInter reaches it only while it is set.
     */
    private var listener: OnDialogListener? = null

    /**
     * Held so that onViewCreated can place an ad given to fillNative before the view existed.
     */
    private var nativeAd: NativeAd? = null

    private val adHelper = AdHelper(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tvGetLater).setOnClickListener {
            onBackPressed()
        }

        requireView().findViewById<LinearLayout>(R.id.llAddTime).setOnClickListener {
            loadRewardInter()
        }

        nativeAd?.let { n -> fillNative(n) }
    }

    override fun onResume() {
        super.onResume()
        // Reports the resumed state to the helper; onPause reports false.
        adHelper.setResume(true, requireActivity())
    }

    override fun onPause() {
        super.onPause()
        adHelper.setResume(false, requireActivity())
    }

    private fun loadRewardInter() {
        (requireView().findViewById<LinearLayout>(R.id.llAddTime)).visibility = View.INVISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lavHand).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.tvGetLater).visibility = View.INVISIBLE
        requireView().findViewById<LottieAnimationView>(R.id.lavLoad).visibility = View.VISIBLE

        // interType 0 skips the ad: the reward is granted one second later and the screen closes,
        // unless the fragment has left its activity by then.
        // Other types load an interstitial that reports back to this fragment.
        if (preferenceProvider.interType == PreferenceProvider.INTER_DISABLED) {
            // The call comes from a click listener, so myLooper() is the main looper here; the !!
            // would throw on a thread that has no looper.
            Handler(Looper.myLooper()!!).postDelayed({
                listener?.onReward()
                if (activity != null) onBackPressed()
            }, 1000)
        }else{
            adHelper.initInterAds(requireActivity(), this)
        }
    }

    override fun onInterShowed() {
        // Adds 3600 to the stored count as soon as the interstitial reports that it was shown.
        preferenceProvider.countSeconds =
            preferenceProvider.countSeconds + 3600

        // With INTER_NO_CLICK, TransparentActivity is started 50 ms later and the screen then
        // closes; for any other type the screen closes at once.
        if (preferenceProvider.interType == PreferenceProvider.INTER_NO_CLICK) {
            Handler(Looper.myLooper()!!).postDelayed({
                startActivity(Intent(requireContext(), TransparentActivity::class.java))
                onBackPressed()
            }, 50)
        }else{
            onBackPressed()
        }
    }

    override fun onInterFailed() {
        Toast.makeText(
            requireContext(),
            R.string.error,
            Toast.LENGTH_LONG
        ).show()

        // Puts back the controls that loadRewardInter hid, so the user can retry or leave.
        if (requireView().findViewById<LinearLayout>(R.id.llAddTime) != null) {
            (requireView().findViewById<LinearLayout>(R.id.llAddTime)).visibility = View.VISIBLE
            requireView().findViewById<LottieAnimationView>(R.id.lavHand).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvGetLater).visibility = View.VISIBLE
            requireView().findViewById<LottieAnimationView>(R.id.lavLoad).visibility = View.INVISIBLE
        }
    }

    fun fillNative(nativeAd: NativeAd) {
        this.nativeAd = nativeAd

        // The ad is placed only when rlAd exists; otherwise it waits in nativeAd for
        // onViewCreated.
        if (view?.findViewById<RelativeLayout>(R.id.rlAd) != null) {
            AdHelper.populateNativeAdView(
                LayoutInflater.from(requireContext()),
                nativeAd,
                requireView().findViewById<RelativeLayout>(R.id.rlAd),
                1
            )

            if (preferenceProvider.nativeType == PreferenceProvider.NATIVE_NO_CLICK) {
                requireView().findViewById<RelativeLayout>(R.id.rlAd).setAllEnabled(false)
            }
        }
    }

    /**
     * The host must be a NavigationActivity, or the cast throws ClassCastException.
     */
    override fun onBackPressed() {
        (requireActivity() as NavigationActivity).hideScreens(true)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OnDialogListener makes attach fail with a
        // RuntimeException.
        if (context is OnDialogListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentListener")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The helper stops calling back; the native ad belongs to the activity, which destroys it.
        adHelper.destroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so that a pending delayed reward does not reach a detached host.
        listener = null
    }

    companion object {
        val TAG = AfterInterFragment::class.java.simpleName
    }

    /**
     * Implemented by the host activity; onReward is called only from the INTER_DISABLED path in
     * loadRewardInter.
     */
    interface OnDialogListener {
        fun onReward()
    }
}
