/*
 * Wraps Google Mobile Ads for one screen. Native ads go straight to a NativeCallBack. One
 * interstitial at a time moves through interStatus from INTER_NONE to INTER_LOADING to
 * INTER_LOADED, and back to INTER_NONE once it is shown, fails or destroy runs. The host must
 * report its lifecycle through setResume, because an interstitial only shows while isResume is
 * true. The InterCallback field is read when each event fires, so replacing it mid-load redirects
 * later events and clearing it silences them.
 */
package com.solvirel.kiwivpnfree.ad

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.solvirel.kiwivpnfree.R

/**
 * Loads native ads and one interstitial at a time. canShowInterAfterLoading says whether a loaded
 * interstitial shows itself (while resumed) or waits until it is set and showLoadedAd is called.
 */
class AdHelper(private var canShowInterAfterLoading: Boolean = false) {

    companion object {
        const val INTER_LOADING = 0
        const val INTER_LOADED = 1
        /** Nothing loaded or loading: a load may start. */
        const val INTER_NONE = 2

        /**
         * Fills a native ad layout (type 1: the small one) in the container: a new one when
         * inflate is true, else the NativeAdView the container already holds.
         */
        fun populateNativeAdView(
            inflater: LayoutInflater, nativeAd: NativeAd, container: ViewGroup,
            type: Int = 0, inflate: Boolean = true
        ) {
            // With inflate false, the container must already hold a view with id nativeAdView, for
            // example from an earlier inflating call, which is then refilled in place.
            val adView: NativeAdView = if (inflate) {
                val layout = if (type == 1) R.layout.ad_native_small else R.layout.ad_native
                (inflater.inflate(layout, container, false) as NativeAdView).also {
                    // The layout is inflated unattached and then swapped in, so the container ends
                    // up with this view as its only child.
                    container.removeAllViews()
                    container.addView(it)
                }
            } else container.findViewById(R.id.nativeAdView)
            adView.headlineView = adView.findViewById<TextView>(R.id.tvAdHeadline).apply { text = nativeAd.headline }
            adView.findViewById<TextView>(R.id.tvAdBody).text = nativeAd.body
            adView.callToActionView = adView.findViewById<TextView>(R.id.tvAdAction).apply { text = nativeAd.callToAction }
            // setNativeAd comes after the headline and call-to-action views are assigned, so the
            // SDK registers them as the ad's asset views.
            adView.setNativeAd(nativeAd)
        }
    }

    var interStatus = INTER_NONE
        private set
    val isInterLoaded: Boolean
        get() = interStatus == INTER_LOADED

    /**
     * Held only between load and show; showInter clears it, so each ad is shown at most once.
     */
    private var interstitialAd: InterstitialAd? = null
    private var interCallback: InterCallback? = null
    private var nativeCallBack: NativeCallBack? = null
    private var isResume = false

    fun setCanShowInterAfterLoading(canShow: Boolean) {
        canShowInterAfterLoading = canShow
    }

    /**
     * A loaded interstitial that may show but came while paused shows on the next resume.
     */
    fun setResume(isResume: Boolean, activity: Activity) {
        this.isResume = isResume
        if (isResume && canShowInterAfterLoading && isInterLoaded) showInter(activity)
    }

    fun initNative(activity: Activity, callback: NativeCallBack) {
        nativeCallBack = callback
        // Each call starts a new load. If destroy has cleared the callback before the ad arrives,
        // the ad is destroyed instead of delivered.
        AdLoader.Builder(activity, activity.getString(R.string.ad_native_id))
            .forNativeAd { nativeAd -> nativeCallBack?.onNativeLoaded(nativeAd) ?: nativeAd.destroy() }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    nativeCallBack?.onNativeFailed()
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Loads an interstitial unless one is loading or loaded; the callback gets the outcome.
     */
    fun initInterAds(activity: Activity, callback: InterCallback?) {
        // Stored even when returning early, so a caller that joins a load already running still
        // gets its outcome.
        interCallback = callback
        when (interStatus) {
            INTER_LOADING -> return
            // Already loaded: the ad is reported at once and may be shown, without loading again.
            INTER_LOADED -> {
                onInterReady(activity)
                return
            }
        }
        interStatus = INTER_LOADING
        InterstitialAd.load(activity, activity.getString(R.string.ad_inter_id), AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    interStatus = INTER_LOADED
                    onInterReady(activity)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    // Back to INTER_NONE, so the next initInterAds call can retry.
                    interStatus = INTER_NONE
                    interCallback?.onInterFailed()
                }
            })
    }

    private fun onInterReady(activity: Activity) {
        interCallback?.onInterLoaded()
        // Otherwise the ad waits for setResume(true) or showLoadedAd.
        if (canShowInterAfterLoading && isResume) showInter(activity)
    }

    /**
     * Shows the loaded interstitial now if resumed, else on the next resume.
     */
    fun showLoadedAd(activity: Activity) {
        // While paused nothing happens here; setResume shows the ad later only when
        // canShowInterAfterLoading is true.
        if (isResume) showInter(activity)
    }

    private fun showInter(activity: Activity) {
        val ad = interstitialAd ?: return
        // Cleared before showing, so a second call returns at the null check and a fresh load may
        // start while this ad is on screen.
        interstitialAd = null
        interStatus = INTER_NONE
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                interCallback?.onInterShowed()
            }

            override fun onAdDismissedFullScreenContent() {
                interCallback?.onInterClosed()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // A failed show reaches the caller through the same onInterFailed as a failed
                // load.
                interCallback?.onInterFailed()
            }
        }
        ad.show(activity)
    }

    fun destroy() {
        interCallback = null
        nativeCallBack = null
        interstitialAd = null
        interStatus = INTER_NONE
    }
}
