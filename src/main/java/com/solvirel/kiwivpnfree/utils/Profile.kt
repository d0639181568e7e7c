/*
 * Reads and writes one named SOCKS profile in shared preferences. Every key is prefixed with the
 * profile name, so several profiles can share one file. Getters fall back to empty strings, port
 * 1080 and user/password off; setters write asynchronously with apply.
 */
package com.solvirel.kiwivpnfree.utils

import android.content.SharedPreferences

/**
 * A SOCKS profile kept in the given preferences, each value under "<name>.<key>".
 */
class Profile(private val prefs: SharedPreferences, val name: String) {

    /**
     * For example, name "main" and key "port" give "main.port".
     */
    private fun key(key: String) = "$name.$key"

    var server: String
        get() = prefs.getString(key("server"), "")!!
        set(value) = prefs.edit().putString(key("server"), value).apply()

    var port: Int
        get() = prefs.getInt(key("port"), 1080)
        set(value) = prefs.edit().putInt(key("port"), value).apply()

    var username: String
        get() = prefs.getString(key("username"), "")!!
        set(value) = prefs.edit().putString(key("username"), value).apply()

    var password: String
        get() = prefs.getString(key("password"), "")!!
        set(value) = prefs.edit().putString(key("password"), value).apply()

    fun isUserpw(): Boolean = prefs.getBoolean(key("userpw"), false)

    fun setIsUserpw(isUserpw: Boolean) = prefs.edit().putBoolean(key("userpw"), isUserpw).apply()
}
