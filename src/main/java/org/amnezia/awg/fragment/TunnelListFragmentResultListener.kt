/*
 * Handles the new-tunnel answer for the tunnel list. The config text is parsed on the IO
 * dispatcher, then the tunnel manager creates and saves the tunnel, and any failure in either step
 * is shown as a toast.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.amnezia.awg.Application
import org.amnezia.awg.activity.parseTunnelConfig
import org.amnezia.awg.util.ErrorMessages

// Results for TunnelListFragment; kind 2 takes "request_new_tunnel" and creates the tunnel that
// AddTunnelsSheet describes.
class TunnelListFragmentResultListener(
    private val fragment: TunnelListFragment,
    private val kind: Int
) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        when (kind) {
            2 -> {
                // A missing key gives empty text, not null.
                val name = result.getString("name").orEmpty()
                val configText = result.getString("config").orEmpty()
                // Taken before launching, so the catch block needs no attached fragment to show
                // its toast.
                val context = fragment.requireContext().applicationContext
                // Bound to the view's lifecycle: if the view is destroyed first, the coroutine is
                // cancelled and the tunnel may not be created.
                fragment.viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        val config = withContext(Dispatchers.IO) { parseTunnelConfig(configText) }
                        Application.getTunnelManager().create(name, config)
                    } catch (e: Exception) {
                        // The toast shows the innermost cause's message, the same way for parse
                        // and save failures.
                        Toast.makeText(context, ErrorMessages[e], Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}
