/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: only the members that the app
 * and its AdHelper call. Nothing goes to a network. Initialization calls back at once; a load
 * completes on the main thread with a plain placeholder ad; showing an interstitial reports it
 * shown, then dismissed. A test may set MobileAds.failNextLoad to make the next load fail.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    /** Stand-in only: the next ad load fails with a "no fill" error. */
    @JvmStatic
    var failNextLoad = false

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(object : InitializationStatus {})
    }

    internal fun load(onLoaded: () -> Unit, onFailed: (LoadAdError) -> Unit) {
        val fail = failNextLoad
        failNextLoad = false
        Handler(Looper.getMainLooper()).post {
            if (fail) onFailed(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill")) else onLoaded()
        }
    }
}

class AdRequest private constructor() {
    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }

    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdLoader private constructor(
    private val onLoaded: NativeAd.OnNativeAdLoadedListener?,
    private val listener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        MobileAds.load({ onLoaded?.onNativeAdLoaded(NativeAd("Ad", "A placeholder ad", "Open")) },
            { listener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, adUnitId: String) {
        private var onLoaded: NativeAd.OnNativeAdLoadedListener? = null
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: NativeAd.OnNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        fun build() = AdLoader(onLoaded, listener)
    }
}
