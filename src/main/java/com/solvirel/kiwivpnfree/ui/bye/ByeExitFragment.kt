/*
 * Shows the farewell layout and, two seconds after its view is created, finishes the host activity
 * through a handler bound to the current thread's looper.
 */
package com.solvirel.kiwivpnfree.ui.bye

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ui.common.BackListener

@Suppress("CAST_NEVER_SUCCEEDS")
class ByeExitFragment : Fragment(R.layout.fragment_bye_exit), BackListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Timer to exit
        val handler = Handler(Looper.myLooper()!!)
        // The null-checked activity means finish is skipped if the fragment has detached before
        // the 2000 ms pass.
        handler.postDelayed(
            { activity?.finish() },
            2_000
        )
    }
}
