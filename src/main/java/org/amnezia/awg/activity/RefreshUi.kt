/*
 * Redraws the main screen from the tunnel whose name is stored under "activated_tunnel". Without
 * an active subscription, it stops a running tunnel and shows the subscription-required state.
 * With one, it sets the marker opacity, picks the connected, connecting or disconnected view,
 * formats the session timer and feeds summed traffic counters into speed sampling. Any error
 * clears tunnelConnected and zeroes the speed display.
 */
package org.amnezia.awg.activity

import android.util.Log
import android.view.View
import app.faster.vpn1.R
import java.util.Locale
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel

internal suspend fun FasterActivity.refreshUiAsync() {
    try {
        val manager = Application.getTunnelManager()
        val tunnels = manager.getTunnels()
        val tunnel = activationPreferences.getString("activated_tunnel", null)
            ?.let {
                // A negative index means the stored name no longer matches a tunnel, so the screen
                // treats it as having none.
                val index = tunnels.indexOfKey(it)
                if (index >= 0) tunnels[index] else null
            }
        currentTunnel = tunnel
        val hasSub = hasActiveSubscription(tunnel)
        linkComputerButton.visibility = if (hasSub) View.VISIBLE else View.GONE
        updateRemainingDays(tunnel, hasSub)
        val tunnelUp = tunnel?.state == Tunnel.State.UP
        val connected = hasSub && tunnel?.connectionStatus == ObservableTunnel.ConnectionStatus.CONNECTED
        tunnelConnected = connected
        stopSpeedHeartbeat()
        // Without an active subscription no tunnel may stay up.
        if (!hasSub) {
            // Only the first tunnel found UP is stopped, and a failure to stop it is logged rather
            // than aborting the refresh.
            tunnels.firstOrNull { it.state == Tunnel.State.UP }?.let {
                runCatching { it.setStateAsync(Tunnel.State.DOWN) }
                    .onFailure { err -> Log.e("BlackVPN/FasterActivity", "Unable to stop tunnel without an active subscription", err) }
            }
        }
        if (!hasSub) {
            connectedAt = null
            connectionMarker.alpha = 0.36f
            connectionMarkerHalo.alpha = 0.22f
            profileName.text = getString(R.string.faster_no_active_subscription)
            connectButton.isEnabled = true
            showSubscriptionRequiredState(tunnel)
            updateAccessState(tunnel, false)
            sessionTime.text = "--:--:--"
            resetSpeedSampling()
            setSpeedValues(0.0, 0.0)
            return
        }
        // The start time is kept from the first CONNECTED refresh until the tunnel leaves UP, so
        // it survives a brief connecting phase.
        if (connected && connectedAt == null) connectedAt = System.currentTimeMillis()
        if (!tunnelUp) connectedAt = null
        connectionMarker.alpha = if (connected) 1f else 0.62f
        connectionMarkerHalo.alpha = if (connected) 1f else 0.38f
        profileName.text = tunnel?.name ?: getString(R.string.faster_no_active_subscription)
        updateAccessState(tunnel, true)

        connectButton.isEnabled = true

        when {
            connected -> showConnectedState()
            tunnelUp -> showConnectingState()
            else -> showDisconnectedState()
        }

        val start = connectedAt
        sessionTime.text = if (start != null) {
            // If the start was 3,725,000 ms ago, seconds is 3725 and the text reads 01:02:05.
            val seconds = (System.currentTimeMillis() - start) / 1000
            String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
        } else {
            "--:--:--"
        }
        // The null test repeats what connected implies, but it lets the compiler treat tunnel as
        // non-null below.
        if (!connected || tunnel == null) {
            resetSpeedSampling()
            setSpeedValues(0.0, 0.0)
            return
        }
        runCatching {
            val stats = tunnel.getStatisticsAsync()
            // Byte counters are summed across every peer in the statistics.
            val rx = stats.stats.values.sumOf { it.rxBytes }
            val tx = stats.stats.values.sumOf { it.txBytes }
            updateSpeedValues(rx, tx)
        }.onFailure {
            resetSpeedSampling()
            setSpeedValues(0.0, 0.0)
        }
    } catch (err: Throwable) {
        tunnelConnected = false
        stopSpeedHeartbeat()
        resetSpeedSampling()
        setSpeedValues(0.0, 0.0)
        Log.e("BlackVPN/FasterActivity", "Unable to refresh Black VPN screen", err)
    } finally {
        // Runs on every exit, including the early returns and the catch, so the next refresh is
        // never blocked.
        refreshRunning = false
    }
}
