/*
 * Offers the final exit choice. The close icon and the stay button both call hideScreens(true) on
 * the host, while the go-out button asks the host to show the BYE_EXIT screen. Every handler casts
 * the host to NavigationActivity, so any other host activity makes a click throw
 * ClassCastException.
 */
package com.solvirel.kiwivpnfree.ui.bye

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ui.common.BackListener
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import com.solvirel.kiwivpnfree.ui.main.Screens

@Suppress("CAST_NEVER_SUCCEEDS")
class ByeFragment : Fragment(R.layout.fragment_bye), BackListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            (requireActivity() as NavigationActivity).hideScreens(true)
        }

        // Unlike the two dismiss controls, this one moves forward to the BYE_EXIT screen instead
        // of closing the overlay.
        requireView().findViewById<TextView>(R.id.tvGoOut).setOnClickListener {
            (requireActivity() as NavigationActivity).showOtherScreens(Screens.BYE_EXIT)
        }

        requireView().findViewById<TextView>(R.id.tvStay).setOnClickListener {
            (requireActivity() as NavigationActivity).hideScreens(true)
        }
    }
}
