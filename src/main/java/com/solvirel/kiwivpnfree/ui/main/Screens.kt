/*
 * Names the overlay screens that NavigationActivity.showOtherScreens can show.
 */
package com.solvirel.kiwivpnfree.ui.main

enum class Screens {
    CONNECT,
    AFTER_INTER,
    RATE,
    REOPEN,
    BYE,
    BYE_EXIT
}
