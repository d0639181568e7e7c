/*
 * Callbacks through which server list rows report taps and arrow clicks.
 */
package com.solvirel.kiwivpnfree.ui.servers

interface ServerListener {

    fun onClickItem(groupPosition: Int, childPosition: Int, isSelected: Boolean)

    fun onExpandGroup(groupPosition: Int, isExpanded: Boolean)
}
