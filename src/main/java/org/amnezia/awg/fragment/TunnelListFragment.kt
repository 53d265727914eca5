package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.faster.vpn1.R

import androidx.fragment.app.Fragment

import com.google.android.material.button.MaterialButton

import org.amnezia.awg.activity.DialogActionClickListener

/**
 * The tunnel list's add button: it opens AddTunnelsSheet through DialogActionClickListener's last
 * branch, which registers TunnelListFragmentResultListener for the sheet's answer.
 */
class TunnelListFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return MaterialButton(inflater.context).apply {
            setText(R.string.tv_add_tunnel)
            setOnClickListener(DialogActionClickListener(this@TunnelListFragment, 5, AddTunnelsSheet()))
        }
    }
}
