/*
 * Binds servers, each with optional child servers, to an expandable list and reports taps through
 * ServerListener instead of acting on them. Each group row is either a server row or a native-ad
 * slot, and an ad slot stays blank until the owner sets nativeAd1 or nativeAd2 and refreshes the
 * adapter. Selection marks are read from each Server's isSelected flag when a row is bound. To
 * move the check mark, the owner must change those flags and rebind.
 */
package com.solvirel.kiwivpnfree.ui.servers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.data.model.Server
import com.solvirel.kiwivpnfree.utils.Images

class ServersAdapter(private val context: Context,
                     private val serverListener: ServerListener,
                     private val servers: List<Server>) :
        BaseExpandableListAdapter() {
    private var inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Shown only in an ad slot at group position 2, and null leaves that slot empty. Setting it
     * does not redraw, so the owner calls notifyDataSetChanged afterwards.
     */
    var nativeAd1: NativeAd? = null
    /**
     * Same as nativeAd1, but for the ad slot at group position 5.
     */
    var nativeAd2: NativeAd? = null

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Indexes straight into the lists, so an out-of-range position throws instead of returning
     * null.
     */
    override fun getChild(groupPosition: Int, childPosition: Int) = servers[groupPosition].childServers[childPosition]

    /**
     * A child's id is its position within its group, e.g. the third child of any group has id 2.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun getChildView(groupPosition: Int,
                              childPosition: Int,
                              isLastChild: Boolean,
                              convertView: View?,
                              parent: ViewGroup): View {
        // A recycled row keeps the previous server's values, so every field below is set again on
        // each bind.
        val view = convertView ?: inflater.inflate(R.layout.item_server, null)
        val server = getChild(groupPosition, childPosition)
        val tvCountry = view.findViewById<TextView>(R.id.tvName)
        val ivCountry = view.findViewById<ImageView>(R.id.ivCountry)
        val ivSelected = view.findViewById<ImageView>(R.id.ivSelected)
        val ivLatency = view.findViewById<ImageView>(R.id.ivLat)
        tvCountry.text = server.name
        Images.loadFromAsset(ivCountry, server.locale)
        // The latency value picks the asset name, e.g. latency 3 loads ic_latency_3.
        Images.loadFromAsset(ivLatency, "ic_latency_${server.latency}")
        if (server.isSelected) {
            ivSelected.setImageResource(R.drawable.ic_selected)
        } else {
            ivSelected.setImageResource(R.drawable.ic_not_selected)
        }
        // The lambda captures isSelected as it was at bind time and reports the child's own
        // position.
        view.setOnClickListener { serverListener.onClickItem(groupPosition, childPosition, server.isSelected) }
        return view
    }

    override fun getChildrenCount(groupPosition: Int) = servers[groupPosition].childServers.size

    override fun getGroup(groupPosition: Int) = servers[groupPosition]

    override fun getGroupCount() = servers.size

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getGroupView(groupPosition: Int, isExpand: Boolean, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.item_parent_server, null)
        val server = getGroup(groupPosition)
        val adView = view.findViewById<RelativeLayout>(R.id.adView)
        val llServer = view.findViewById<LinearLayout>(R.id.llServer)
        // A group with an empty name is a placeholder slot for a native ad
        if (server.name.isEmpty()) {
            adView.visibility = View.VISIBLE
            llServer.visibility = View.GONE
            // Only empty-named groups at positions 2 and 5 get an ad. Any other empty-named group,
            // or one whose ad has not loaded, shows an empty ad area.
            if (groupPosition == 2 && nativeAd1 != null) {
                // The last argument tells the helper whether this row holds no NativeAdView yet.
                AdHelper.populateNativeAdView(inflater, nativeAd1!!, adView, 1, view.findViewById<NativeAdView>(R.id.nativeAdView) == null)
            } else if (groupPosition == 5 && nativeAd2 != null) {
                AdHelper.populateNativeAdView(inflater, nativeAd2!!, adView, 1, view.findViewById<NativeAdView>(R.id.nativeAdView) == null)
            }
        } else {
            adView.visibility = View.GONE
            llServer.visibility = View.VISIBLE
            val tvCountry = view.findViewById<TextView>(R.id.tvName)
            val ivCountry = view.findViewById<ImageView>(R.id.ivCountry)
            val ivArrow = view.findViewById<AppCompatImageView>(R.id.ivArrow)
            val ivSelected = view.findViewById<ImageView>(R.id.ivSelected)
            val rlArrows = view.findViewById<RelativeLayout>(R.id.rlArrow)
            // Groups with no children hide the arrow, so they can only be selected, not expanded.
            if (server.childServers.isEmpty()) {
                rlArrows.visibility = View.GONE
            } else {
                rlArrows.visibility = View.VISIBLE
            }
            tvCountry.text = server.name
            Images.loadFromAsset(ivCountry, server.locale)
            // The arrow points down when the list reports the group expanded and right when it is
            // collapsed.
            if (isExpand) {
                ivArrow.setImageResource(R.drawable.ic_bottom)

            } else {
                ivArrow.setImageResource(R.drawable.ic_right)
            }
            if (server.isSelected) {
                ivSelected.setImageResource(R.drawable.ic_selected)
            } else {
                ivSelected.setImageResource(R.drawable.ic_not_selected)
            }
            // A group row reports childPosition -1, which lets the listener tell a group tap from
            // a child tap.
            view.setOnClickListener { serverListener.onClickItem(groupPosition, -1, server.isSelected) }
            // Passes the expanded state seen at bind time so the listener can flip it.
            ivArrow.setOnClickListener { serverListener.onExpandGroup(groupPosition, isExpand) }
        }
        return view
    }
}
