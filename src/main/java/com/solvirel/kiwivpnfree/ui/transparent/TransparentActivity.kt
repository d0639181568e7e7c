package com.solvirel.kiwivpnfree.ui.transparent

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solvirel.kiwivpnfree.R

/**
 * An invisible screen over an interstitial ("no click" inter type) that takes the touches meant for
 * the ad; a touch or back closes it.
 */
class TransparentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_transparent)
        findViewById<View>(android.R.id.content).setOnClickListener { finish() }
    }
}
