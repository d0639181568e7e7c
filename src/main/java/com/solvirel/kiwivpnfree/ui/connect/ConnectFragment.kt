/*
 * Shows connection progress as a percent label, a circular bar and stage text, all fed by
 * ConnectViewModel. Loading starts either from the "launch" argument or from a request posted on
 * the activity-scoped SharedViewModel. The first progress value swaps the off icon for the percent
 * and bar views. A value of 100 raises timeConnectingEndedLiveData on the shared model, and
 * canLaunch keeps a shared request from starting a second load once one has begun.
 */
package com.solvirel.kiwivpnfree.ui.connect

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.solvirel.kiwivpnfree.R
import com.solvirel.kiwivpnfree.data.model.Progress
import com.solvirel.kiwivpnfree.ui.common.BackListener
import com.solvirel.kiwivpnfree.ui.main.SharedViewModel
import me.tankery.lib.circularseekbar.CircularSeekBar
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.kodein
import org.kodein.di.generic.instance

class ConnectFragment : Fragment(R.layout.fragment_connect), BackListener, KodeinAware {
    override val kodein: Kodein by kodein()
    private val factory: ConnectViewModelFactory by instance<ConnectViewModelFactory>()

    private lateinit var connectViewModel: ConnectViewModel
    private lateinit var sharedViewModel: SharedViewModel
    /**
     * True once loading may start or has started; it is read from the argument in onCreate and set
     * again when a shared request arrives.
     */
    private var canLaunch = false
    /**
     * Records whether the idle icon has been replaced by the progress views; onCreate resets it so
     * each new instance swaps once.
     */
    private var isLaunched = false

    companion object {
        val TAG: String = ConnectFragment::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment-scoped model comes from the injected factory so it receives a
        // ProxyProvider, while the activity-scoped shared model is the instance other screens also
        // see.
        connectViewModel = ViewModelProviders.of(this, factory).get(ConnectViewModel::class.java)
        sharedViewModel = ViewModelProviders.of(requireActivity()).get(SharedViewModel::class.java)

        canLaunch = requireArguments().getBoolean("launch")
        isLaunched = false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        initObservers()
        // Without the argument flag, loading starts only from needLaunchConnectingLiveData. A
        // recreated fragment keeps the load that its retained view model already runs.
        if (canLaunch && connectViewModel.progressLiveData.value == null) connectViewModel.load()
    }

    private fun initObservers() {
        connectViewModel.progressLiveData.observe(viewLifecycleOwner, Observer<Progress> { progress ->

            if (!isLaunched) {
                requireView().findViewById<ImageView>(R.id.ivOff).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvPercent).visibility = View.VISIBLE
                requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar).visibility =
                    View.VISIBLE
                isLaunched = true
            }

            val spanBuilder = SpannableStringBuilder()
            spanBuilder.append(progress.value.toString())

            // For a value of 45 the text is "45%" with lastIndex 2, so only the percent sign at
            // index 2 to 3 is drawn at 20 dp.
            val  lastIndex = spanBuilder.length
            spanBuilder.append("%")
            spanBuilder.setSpan(AbsoluteSizeSpan(20, true), lastIndex, spanBuilder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            requireView().findViewById<TextView>(R.id.tvPercent).text = spanBuilder
            requireView().findViewById<CircularSeekBar>(R.id.circularSeekBar).progress = progress.value.toFloat()
            requireView().findViewById<TextView>(R.id.tvStage).setText(progress.stage)

            // The error fallback in ConnectViewModel posts 100, so a failed load also raises this
            // flag.
            if (progress.value == 100) sharedViewModel.timeConnectingEndedLiveData.value = true
        })

        sharedViewModel.needLaunchConnectingLiveData.observe(viewLifecycleOwner, Observer<Boolean?> { value ->
            if (value == true && !canLaunch) {
                canLaunch = true
                connectViewModel.load()
                // LiveData replays its latest value to new observers, so clearing the request
                // keeps a recreated observer from acting on it again.
                sharedViewModel.needLaunchConnectingLiveData.value = null
            }
        })
    }
}
