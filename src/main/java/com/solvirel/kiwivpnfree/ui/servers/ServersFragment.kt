/*
 * Shows the server picker: it loads servers through ServersViewModel, builds a ServersAdapter over
 * them and expands every group. Two native ads load apart from the list. Each ad is kept on the
 * fragment and is either handed to the adapter when the adapter is built or pushed into an
 * existing adapter with a redraw. Picking a row clears all selection flags, marks the chosen
 * server, saves it in PreferenceProvider and raises needUpdateProxy on the activity-scoped
 * SharedViewModel before popping back.
 */
package com.solvirel.kiwivpnfree.ui.servers

import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.findNavController

import com.google.android.gms.ads.nativead.NativeAd
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.ad.AdHelper
import com.solvirel.kiwivpnfree.ad.NativeCallBack
import com.solvirel.kiwivpnfree.data.model.Server
import com.solvirel.kiwivpnfree.data.repositories.PreferenceProvider
import com.solvirel.kiwivpnfree.ui.main.SharedViewModel

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein
import org.kodein.di.generic.instance

class ServersFragment : Fragment(R.layout.fragment_servers), KodeinAware {
    /**
     * Null until the server list first arrives, and the ad callbacks allow for that.
     */
    private var adapter: ServersAdapter? = null
    override val kodein by kodein()
    private lateinit var serversViewModel: ServersViewModel
    private val factory: ServersViewModelFactory by instance()
    private lateinit var sharedViewModel: SharedViewModel
    val preferenceProvider: PreferenceProvider by instance()
    private val adHelper1 = AdHelper()
    private val adHelper2 = AdHelper()
    /**
     * Held by the fragment, so it outlives the view, and a non-empty list skips reloading when the
     * view is rebuilt.
     */
    var servers: List<Server> = arrayListOf()
    // Ads that load before the list are kept here and handed to the adapter when it is made.
    private var nativeAd1: NativeAd? = null
    private var nativeAd2: NativeAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        serversViewModel = ViewModelProviders.of(this, factory).get(ServersViewModel::class.java)
        // Scoped to the activity, so flags set here are seen by other screens of that activity.
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(SharedViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener {
            // Leaving by the back arrow asks for an ad, while picking a server raises
            // needUpdateProxy instead.
            sharedViewModel.needShowAd.value = true
            findNavController().popBackStack()
        }
        requireView().findViewById<TextView>(R.id.title).setText(R.string.servers_select)
        adHelper1.initNative(requireActivity(),
                object : NativeCallBack {
                    override fun onNativeLoaded(nativeAd: NativeAd) {
                        super.onNativeLoaded(nativeAd)
                        // A newer ad replaces the old one, which is destroyed first so each slot
                        // holds one ad at a time.
                        this@ServersFragment.nativeAd1?.destroy()
                        this@ServersFragment.nativeAd1 = nativeAd
                        // If the list has not loaded yet, adapter is null, so the ad waits in the
                        // field until initAdapter copies it across.
                        adapter?.nativeAd1 = nativeAd
                        adapter?.notifyDataSetChanged()
                    }
                })
        adHelper2.initNative(requireActivity(),
                object : NativeCallBack {
                    override fun onNativeLoaded(nativeAd: NativeAd) {
                        super.onNativeLoaded(nativeAd)
                        this@ServersFragment.nativeAd2?.destroy()
                        this@ServersFragment.nativeAd2 = nativeAd
                        adapter?.nativeAd2 = nativeAd
                        adapter?.notifyDataSetChanged()
                    }
                })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initObservers()
    }

    private fun initObservers() {
        if (servers.isEmpty()) {
            // The observer is tied to the view lifecycle, and each emission builds a new adapter
            // from scratch.
            serversViewModel.serversLiveData.observe(viewLifecycleOwner, object : Observer<List<Server>> {
                override fun onChanged(servers: List<Server>?) {
                    this@ServersFragment.servers = servers!!
                    initAdapter()
                }
            })
            serversViewModel.load()
        } else {
            // The list kept from an earlier view is reused without asking the view model again.
            initAdapter()
        }
    }

    private fun initAdapter() {
        // The safe call skips all setup when the layout has no list view.
        requireView().findViewById<ExpandableListView>(R.id.elv)?.let { elv ->
            adapter = ServersAdapter(requireContext(), object : ServerListener {
                override fun onExpandGroup(groupPosition: Int, isExpanded: Boolean) {
                    // The flag is the state when the row was bound, so a tap flips it: an expanded
                    // group collapses and a collapsed one expands.
                    if (isExpanded) {
                        elv.collapseGroup(groupPosition)
                    } else {
                        elv.expandGroup(groupPosition)
                    }
                }

                override fun onClickItem(groupPosition: Int, childPosition: Int, isSelected: Boolean) {
                    // All flags are cleared first so that just one server, group or child, ends up
                    // selected.
                    clearSelected()
                    // -1 marks a tap on the group row itself, e.g. (1, -1) picks servers[1] while
                    // (1, 0) picks that group's first child.
                    val s = if (childPosition == -1) {
                        servers[groupPosition]
                    } else {
                        servers[groupPosition].childServers[childPosition]
                    }
                    s.isSelected = true
                    // The saved server and the needUpdateProxy flag carry the choice to the rest
                    // of the app before this screen closes.
                    preferenceProvider.server = s
                    sharedViewModel.needUpdateProxy.value = true
                    findNavController().popBackStack()
                }
            }, servers).apply {
                // Copies in any ads that loaded before the list did.
                nativeAd1 = this@ServersFragment.nativeAd1
                nativeAd2 = this@ServersFragment.nativeAd2
            }
            requireView().findViewById<ExpandableListView>(R.id.elv).setAdapter(adapter)
            // Groups are expanded only after the adapter is set, and every group starts expanded.
            for (i in 0 until servers.size) {
                requireView().findViewById<ExpandableListView>(R.id.elv).expandGroup(i)
            }
        }
    }

    /**
     * Resets flags on two levels, the groups and their direct children.
     */
    fun clearSelected() {
        for (s in servers) {
            s.isSelected = false
            for (c in s.childServers) {
                c.isSelected = false
            }
        }
    }

    /**
     * Ads are released with the fragment rather than its view, because the helpers, the ads and the
     * adapter are fragment fields.
     */
    override fun onDestroy() {
        super.onDestroy()
        adHelper1.destroy()
        adHelper2.destroy()
        nativeAd1?.destroy()
        nativeAd2?.destroy()
    }
}
