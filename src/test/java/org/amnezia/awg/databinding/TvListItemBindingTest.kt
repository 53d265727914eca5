/*
 * Checks the generated TV list item bindings against layouts inflated under the app theme.
 * Variables are set through setVariable with generated ids. Results are read from the bound views
 * and from the root card's drawable state.
 */
package org.amnezia.awg.databinding

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import androidx.databinding.ObservableBoolean
import app.faster.vpn1.R
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.activity.parseTunnelConfig
import org.amnezia.awg.backend.Tunnel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvListItemBindingTest {
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_FasterVpn))

    private fun tunnelItem() = TvTunnelListItemBindingImpl(inflater.inflate(R.layout.tv_tunnel_list_item, null))

    /**
     * The root card's custom states appear as attribute ids in its drawableState, so state is read
     * without inspecting drawables.
     */
    private fun TvTunnelListItemBindingImpl.cardHas(state: Int) = mboundView0.drawableState.contains(state)

    @Test
    fun tunnelItemShowsNameAndFollowsStateWithoutRebinding() = runBlocking {
        val tunnel = Application.getTunnelManager().create("office", parseTunnelConfig("[Interface]\nAddress = 10.0.0.2/32\n[Peer]\nAllowedIPs = 10.0.0.0/24\n"))
        val binding = tunnelItem()
        binding.setVariable(22, tunnel)
        assertEquals("office", binding.tunnelName.text.toString())
        assertFalse(binding.cardHas(R.attr.state_isUp))

        // The state change reaches the card through the tunnel's change notification, with no new
        // setVariable call.
        tunnel.setStateAsync(Tunnel.State.UP)
        assertTrue(binding.cardHas(R.attr.state_isUp))
        tunnel.setStateAsync(Tunnel.State.DOWN)
        assertFalse(binding.cardHas(R.attr.state_isUp))
    }

    @Test
    fun deleteHintOnlyOnFocusedCardInDeleteMode() {
        val binding = tunnelItem()
        val deleting = ObservableBoolean()
        val focused = ObservableBoolean()
        binding.setVariable(20, deleting)
        binding.setVariable(21, focused)
        // Focus alone shows the transfer hint and hides the delete hint.
        focused.set(true)
        assertEquals(View.GONE, binding.tunnelDelete.visibility)
        assertEquals(View.VISIBLE, binding.tunnelTransfer.visibility)

        // In delete mode the focused card swaps to the delete hint and takes the deleting state.
        deleting.set(true)
        assertEquals(View.VISIBLE, binding.tunnelDelete.visibility)
        assertEquals(View.GONE, binding.tunnelTransfer.visibility)
        assertTrue(binding.cardHas(R.attr.state_isDeleting))

        // Losing focus hides both hints, even in delete mode.
        focused.set(false)
        assertEquals(View.GONE, binding.tunnelDelete.visibility)
        assertEquals(View.GONE, binding.tunnelTransfer.visibility)
    }

    @Test
    fun fileItemShowsItsKey() {
        val binding = TvFileListItemBindingImpl(inflater.inflate(R.layout.tv_file_list_item, null))
        // The file item shows the string it is given as its text.
        binding.setVariable(26, "office.conf")
        assertEquals("office.conf", binding.mboundView1.text.toString())
    }
}
