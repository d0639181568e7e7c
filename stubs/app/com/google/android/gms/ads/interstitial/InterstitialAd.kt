/* Stand-in for the Google Mobile Ads SDK: see MobileAds.kt. */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Unlike the real SDK, which opens a full-screen ad, this displays nothing and only posts the
     * shown callback, then the dismissed one.
     */
    fun show(activity: Activity) {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            fullScreenContentCallback?.onAdShowedFullScreenContent()
            handler.post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
        }
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            MobileAds.load({ callback.onAdLoaded(InterstitialAd()) }, { callback.onAdFailedToLoad(it) })
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
