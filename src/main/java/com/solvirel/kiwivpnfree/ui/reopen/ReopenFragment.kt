/*
 * Shows a screen with a native ad and an interstitial ad, both loaded through one AdHelper. Each
 * load callback, success or failure, sets a flag and calls checkCanShowAd. Once both flags are
 * set, that method reveals the scroll view if a native ad is present, or leaves through
 * hideScreens(true) otherwise. The close icon shows a loaded interstitial, and the screen then
 * closes in onInterClosed. Lifecycle callbacks pass the resume state to the helper and release the
 * ads on destroy.
 */
package com.solvirel.kiwivpnfree.ui.reopen

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.nativead.NativeAd
import com.solvirel.kiwivpnfree.App
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.ad.InterCallback
import com.solvirel.kiwivpnfree.ad.NativeCallBack
import com.solvirel.kiwivpnfree.ui.common.BackListener
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity

class ReopenFragment : Fragment(R.layout.fragment_reopen), BackListener, NativeCallBack,
    InterCallback {

    private var nativeAd: NativeAd? = null
    private var adHelper = AdHelper()

    /**
     * These flags mean "attempt finished", not "ad available". The callbacks also set them on
     * failure.
     */
    private var interLoaded = false
    private var nativeLoaded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If an interstitial is ready, closing is deferred until it is dismissed (onInterClosed).
        // Otherwise the screen closes at once.
        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            if (adHelper.isInterLoaded) {
                adHelper.setCanShowInterAfterLoading(true)
                adHelper.showLoadedAd(requireActivity())
            } else {
                (requireActivity() as NavigationActivity).hideScreens(true)
            }
        }
        adHelper.initNative(requireActivity(), this)
        adHelper.initInterAds(requireActivity(), this)
    }

    override fun onInterLoaded() {
        interLoaded = true
        checkCanShowAd()
    }

    override fun onInterFailed() {
        // A failed interstitial counts as finished, so the native ad result alone decides whether
        // the screen is shown.
        interLoaded = true
        checkCanShowAd()
    }

    override fun onInterClosed() {
        (requireActivity() as NavigationActivity).hideScreens(true)
    }

    override fun onNativeLoaded(nativeAd: NativeAd) {
        super.onNativeLoaded(nativeAd)
        // The ad is populated only when the rlAd container exists in the layout. If it doesn't,
        // nativeLoaded stays false and checkCanShowAd never runs from here.
        if (requireView().findViewById<RelativeLayout>(R.id.rlAd) != null) {
            AdHelper.populateNativeAdView(
                layoutInflater,
                nativeAd,
                requireView().findViewById(R.id.rlAd)
            )
            this.nativeAd = nativeAd
            nativeLoaded = true
            checkCanShowAd()
        }
    }

    private fun checkCanShowAd() {
        // Nothing happens until both attempts report. For example, a native ad arrives first, then
        // the interstitial fails: the second call finds both flags true and a non-null nativeAd,
        // so the scroll view becomes visible.
        if (interLoaded && nativeLoaded) {
            if (nativeAd != null) {
                if (requireView().findViewById<ScrollView>(R.id.sv) != null) {
                    requireView().findViewById<ScrollView>(R.id.sv).visibility = View.VISIBLE
                }
            } else if (activity != null) {
                (requireActivity() as NavigationActivity).hideScreens(true)
            }
        }
    }

    override fun onNativeFailed() {
        super.onNativeFailed()
        nativeLoaded = true
        checkCanShowAd()
    }

    override fun onResume() {
        super.onResume()
        // This global flag is cleared on every resume while this screen is in front.
        App.IS_NEED_SHOW_INTERSITIAL=false
        adHelper.setResume(true, requireActivity())
    }

    override fun onPause() {
        super.onPause()
        adHelper.setResume(false, requireActivity())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the most recently populated native ad is kept and destroyed here.
        nativeAd?.destroy()
        adHelper.destroy()
    }
}
