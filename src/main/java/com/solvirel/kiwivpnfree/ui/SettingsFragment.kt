/*
 * Builds the settings screen: a back arrow and title, plus rows that open the privacy screen, the
 * store listing, an email draft and a share sheet, and a slot for a native ad. Every listener is
 * set in onViewCreated, where the ad is also requested through an AdHelper owned by this fragment.
 * The loaded ad is held in nativeAd across view re-creation and is released, together with the
 * helper, in onDestroy.
 */
package com.solvirel.kiwivpnfree.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import com.google.android.gms.ads.nativead.NativeAd
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.ad.NativeCallBack

class SettingsFragment : Fragment(R.layout.fragment_settings) {

    /**
     * One helper per fragment instance; it outlives any single view and is destroyed only in
     * onDestroy.
     */
    private val adHelper = AdHelper()

    /**
     * Last ad placed in rlAd; stays null until an ad loads into a live view.
     */
    private var nativeAd: NativeAd? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pops this screen off the navigation back stack.
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { findNavController().popBackStack() }

        requireView().findViewById<TextView>(R.id.title).setText(R.string.sett)

        // Opens the privacy screen through the navigation graph action.
        requireView().findViewById<TextView>(R.id.tvOpenPrivacy).setOnClickListener { findNavController().navigate(R.id.action_settingsFragment_to_privacyFragment) }

        requireView().findViewById<TextView>(R.id.tvRate).setOnClickListener {
            val packageName = requireActivity().packageName
            // The market: scheme opens the store app; if no activity handles it,
            // ActivityNotFoundException falls through to the same listing as a web link built from
            // the same package name.
            try {
                startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }

        requireView().findViewById<TextView>(R.id.tvEmail).setOnClickListener {
            // Both parts are percent-encoded so spaces or symbols in the strings cannot break the
            // mailto URI; for example, a space becomes %20.
            val sendTo = Uri.encode(getString(R.string.sett_email_send_to))
            val subject = Uri.encode(getString(R.string.app_name))

            // ACTION_SENDTO with a mailto: URI is answered only by email apps, so with none
            // installed startActivity throws and the toast below is shown.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$sendTo?subject=$subject")
            }

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.sett_email_app_not_found),
                        Toast.LENGTH_LONG
                ).show()
            }
        }

        requireView().findViewById<TextView>(R.id.tvShare).setOnClickListener {
            // The template's placeholders are filled in order: app name first, then package name.
            val shareText = String.format(
                    getString(R.string.sett_share_text),
                    getString(R.string.app_name),
                    requireActivity().packageName)

            // A plain-text ACTION_SEND lets the system offer any app that accepts shared text.
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, shareText)
                type = "text/plain"
            }

            startActivity(sendIntent)
        }

        // The ad may arrive after this view is gone, so the callback looks up the fragment's
        // current view instead of using the one passed to onViewCreated.
        adHelper.initNative(requireActivity(), object : NativeCallBack {
            override fun onNativeLoaded(nativeAd: NativeAd) {
                // If the view is gone or has no rlAd there is nowhere to show the ad, so it is
                // destroyed at once rather than kept.
                if (this@SettingsFragment.view?.findViewById<RelativeLayout>(R.id.rlAd) != null) {
                    AdHelper.populateNativeAdView(layoutInflater, nativeAd, requireView().findViewById<RelativeLayout>(R.id.rlAd))
                    // Kept only so onDestroy can release it; the one of an earlier view goes now.
                    this@SettingsFragment.nativeAd?.destroy()
                    this@SettingsFragment.nativeAd = nativeAd
                }else{
                    nativeAd.destroy()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the last placed ad before the helper itself.
        nativeAd?.destroy()
        adHelper.destroy()
    }
}
