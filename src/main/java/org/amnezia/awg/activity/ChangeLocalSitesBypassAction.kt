/*
 * Applies a new local-sites bypass setting. The value is written to the activation preferences. If
 * the current tunnel was up, it is cycled down and up, and the switch is set to match. On any
 * failure, the previous value is written back to preferences and the switch, the tunnel is brought
 * back up if it had been running, and the error is shown. Both paths end in finish.
 */
package org.amnezia.awg.activity

import android.util.Log
import java.io.IOException
import org.amnezia.awg.backend.LocalSitesRoutePolicy
import org.amnezia.awg.backend.Tunnel

internal class ChangeLocalSitesBypassAction(
    private val activity: FasterActivity,
    private val enabled: Boolean,
    private val previous: Boolean
) {
    suspend fun run() {
        val tunnel = activity.currentTunnel
        // Read before anything changes, so the restart and the rollback both know whether the
        // tunnel was running; a null tunnel counts as not up.
        val wasUp = tunnel?.state == Tunnel.State.UP
        try {
            // commit writes synchronously and returns false on failure; that result is turned into
            // an exception so the rollback below runs.
            if (!activity.activationPreferences.edit()
                    .putBoolean(
                        "local_sites_bypass",
                        enabled
                    )
                    .commit()
            ) {
                throw IOException("Unable to save local-sites preference")
            }
            // Restart a running tunnel so the new routing takes effect.
            if (wasUp && tunnel != null) {
                tunnel.setStateAsync(Tunnel.State.DOWN)
                tunnel.setStateAsync(Tunnel.State.UP)
            }
            activity.localSitesSwitch.setCheckedInternal(enabled)
        } catch (throwable: Throwable) {
            try {
                // Roll back the preference and bring the tunnel back up if it was running.
                activity.activationPreferences.edit()
                    .putBoolean("local_sites_bypass", previous)
                    .commit()
                // Brings the tunnel up only if the failure left it down, for example when DOWN
                // succeeded but UP threw.
                if (wasUp && tunnel != null && tunnel.state != Tunnel.State.UP) {
                    try {
                        tunnel.setStateAsync(Tunnel.State.UP)
                    } catch (restore: Throwable) {
                        Log.e(
                            "BlackVPN/FasterActivity",
                            "Unable to restore tunnel after split-routing failure",
                            restore
                        )
                    }
                }
                activity.localSitesSwitch.setCheckedInternal(previous)
                activity.showError(throwable)
            } finally {
                // Runs even if the rollback throws, so the in-progress flag is cleared on this
                // path too.
                finish()
            }
            return
        }
        finish()
    }

    private fun finish() {
        activity.tunnelStateChangeInProgress = false
        // The switch stays disabled wherever the policy reports no support.
        activity.localSitesSwitch.isEnabled = LocalSitesRoutePolicy.isSupported()
        activity.refreshUi()
    }
}
