/*
 * A Fragment with no logic of its own that only inflates the fragment_transparent layout.
 */
package com.solvirel.kiwivpnfree.ui.transparent

import androidx.fragment.app.Fragment
import com.solvirel.kiwivpnfree.R

class TransparentFragment: Fragment(R.layout.fragment_transparent)
