/*
 * Inflates the add-tunnel form and, when its button is pressed, posts the typed name and config
 * text as one fragment result on the parent's fragment manager, then closes. The text goes out as
 * typed, possibly empty; reading and checking it is left to whoever listens for
 * "request_new_tunnel".
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import app.faster.vpn1.R

import androidx.core.os.bundleOf

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton

/**
 * Takes a new tunnel's name and config text and answers "request_new_tunnel" with them ("name",
 * "config") to the fragment that showed it, then closes.
 */
class AddTunnelsSheet : BottomSheetDialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = inflater.inflate(R.layout.tv_add_tunnels_sheet, container, false)
        val nameInput = content.findViewById<EditText>(R.id.add_tunnel_name)
        val configInput = content.findViewById<EditText>(R.id.add_tunnel_config)
        content.findViewById<MaterialButton>(R.id.add_tunnel_button).setOnClickListener {
            // The result goes to the manager that showed this sheet, so a listener registered
            // there for this key gets the bundle.
            parentFragmentManager.setFragmentResult(
                "request_new_tunnel",
                bundleOf("name" to nameInput.text.toString(), "config" to configInput.text.toString())
            )
            // Dismissed only after the result is posted, so closing the sheet never drops the
            // answer.
            dismiss()
        }
        return content
    }
}
