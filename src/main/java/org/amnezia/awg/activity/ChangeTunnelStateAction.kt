/*
 * Moves a tunnel to the target state while the connect button is disabled, and shows any error.
 * The finally block then re-enables the button, clears the in-progress flag and refreshes the UI.
 */
package org.amnezia.awg.activity

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.model.ObservableTunnel

internal class ChangeTunnelStateAction(
    private val activity: FasterActivity,
    private val target: Tunnel.State,
    private val tunnel: ObservableTunnel
) {
    suspend fun run() {
        activity.connectButton.isEnabled = false
        try {
            // Only turning a tunnel on is gated: without an active subscription the dialog is
            // shown and the state is left unchanged.
            if (target == Tunnel.State.UP && !activity.hasActiveSubscription(tunnel)) {
                activity.showSubscriptionDialog()
            } else {
                tunnel.setStateAsync(target)
            }
        } catch (throwable: Throwable) {
            activity.showError(throwable)
        } finally {
            finish()
        }
    }

    private fun finish() {
        activity.tunnelStateChangeInProgress = false
        activity.connectButton.isEnabled = true
        activity.refreshUi()
    }
}
