/*
 * Persists app settings: plain values go through the default SharedPreferences with apply(), so
 * each setter returns before the disk write finishes, while the selected Server object goes
 * through Hawk. Each getter reads its key again on every access, so separate instances built on
 * the same context see the same values.
 */
package com.solvirel.kiwivpnfree.data.repositories

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.orhanobut.hawk.Hawk
import com.solvirel.kiwivpnfree.data.model.Server

class PreferenceProvider(context: Context) {

    companion object {
        const val INTER_DISABLED = 0
        const val INTER_DEFAULT = 1
        const val INTER_NO_CLICK = 2
        const val NATIVE_DISABLED = 0
        const val NATIVE_DEFAULT = 1
        const val NATIVE_NO_CLICK = 2
    }

    /**
     * Hawk must be built before the server property is read or written, and this block runs on
     * construction, ahead of any such access.
     */
    init {
        Hawk.init(context).build()
    }

    val sp: SharedPreferences

    init {
        sp = PreferenceManager.getDefaultSharedPreferences(context)
    }

    var countSeconds: Int
        get() = sp.getInt("count_seconds", 3600)
        set(value) {
            sp.edit().putInt("count_seconds", value).apply()
        }

    var isRunning: Boolean
        get() = sp.getBoolean("running", false)
        set(value) {
            sp.edit().putBoolean("running", value).apply()
        }

    var proxyId: String
        get() = sp.getString("proxy_id", "")!!
        set(value) {
            sp.edit().putString("proxy_id", value).apply()
        }

    var server: Server?
        get() = Hawk.get("server")
        set(value) {
            Hawk.put("server", value)
        }

    var amountLaunch: Int
        get() = sp.getInt("amount_launch", 0)
        set(value) {
            sp.edit().putInt("amount_launch", value).apply()
        }

    var isNeedShowRate: Boolean
        get() = sp.getBoolean("rate", true)
        set(value) {
            sp.edit().putBoolean("rate", value).apply()
        }

    /**
     * Holds one of the INTER_ constants, and reads yield INTER_DEFAULT until something is stored;
     * nativeType follows the same pattern with the NATIVE_ constants.
     */
    var interType: Int
        get() = sp.getInt("inter_type", INTER_DEFAULT)
        set(value) {
            sp.edit().putInt("inter_type", value).apply()
        }

    var nativeType: Int
        get() = sp.getInt("native_type", NATIVE_DEFAULT)
        set(value) {
            sp.edit().putInt("native_type", value).apply()
        }
}
