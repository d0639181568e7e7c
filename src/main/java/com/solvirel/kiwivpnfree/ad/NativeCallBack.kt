/*
 * Native ad results from AdHelper.initNative; both handlers do nothing by default.
 */
package com.solvirel.kiwivpnfree.ad

import com.google.android.gms.ads.nativead.NativeAd

interface NativeCallBack {
    fun onNativeLoaded(nativeAd: NativeAd) {}
    fun onNativeFailed() {}
}
