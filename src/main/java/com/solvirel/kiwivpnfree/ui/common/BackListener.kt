/*
 * Back-press hook whose default body does nothing, so implementers need not override it.
 */
package com.solvirel.kiwivpnfree.ui.common

interface BackListener {
    fun onBackPressed() {}
}
