/*
 * Prompts the user to rate the app and clears the preference flag that requests this prompt. The
 * OK button opens the app's store listing and then calls hideScreens(true) on the hosting
 * NavigationActivity. The skip text only calls hideScreens(true). Both handlers cast the host, so
 * the fragment must run inside NavigationActivity.
 */
package com.solvirel.kiwivpnfree.ui.rate

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.ui.main.NavigationActivity
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein
import org.kodein.di.generic.instance

class RateFragment : Fragment(R.layout.fragment_rate), View.OnClickListener, KodeinAware {

    override val kodein by kodein()
    private val preferenceProvider: PreferenceProvider by instance()

    /**
     * The flag is cleared as soon as the fragment is created, before the user chooses anything, so
     * skipping also stops later rate prompts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceProvider.isNeedShowRate = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.btnOk).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvSkip).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        // The store listing is addressed by this app's own package name.
        val appPackageName = requireContext().packageName
        when (view.id) {
            R.id.btnOk -> {
                try {
                    // The market scheme needs an installed store app. Without one, startActivity
                    // throws ActivityNotFoundException and the catch opens the web listing
                    // instead.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id="
                                        + appPackageName
                            )
                        )
                    )
                }
                (requireActivity() as NavigationActivity).hideScreens(true)
            }
            R.id.tvSkip -> (requireActivity() as NavigationActivity).hideScreens(true)
        }
    }

    companion object {
        /**
         * The simple class name, "RateFragment", is available as a tag.
         */
        val TAG = RateFragment::class.java.simpleName
    }
}
