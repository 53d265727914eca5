/*
 * Runs one of three activity tasks, chosen by kind, and shares state only through the activity's
 * fields. Kind 0 refreshes the UI and reposts itself every second on the activity handler. Kind 1
 * decides once whether to start an automatic payment check, either for a pending order or as an
 * email-based recovery attempt, and launches that check in the lifecycle scope. Any other kind
 * ticks the link-dialog countdown each second while the screen is active, stopping once the link
 * expires.
 */
package org.amnezia.awg.activity

import app.faster.vpn1.R

import androidx.lifecycle.lifecycleScope

import java.util.Locale

import kotlinx.coroutines.launch

class FasterActivityRefreshRunnable(private val activity: FasterActivity, private val kind: Int) : Runnable {
    override fun run() {
        // Starts true and becomes false only when a recovery condition fails.
        var recoveryDue = true
        when (this.kind) {
            0 -> {
                activity.refreshUi()
                this.activity.handler.postDelayed(this, 1000)
                return
            }
            1 -> {
                // Skips while a check or activation is already running, so two checks do not
                // overlap.
                if (!activity.automaticPaymentCheckRunning && !activity.activationInProgress) {
                    val orderId = this.activity.paymentSecrets.get("pending_order_id")
                    val claimToken = this.activity.paymentSecrets.get("pending_claim_token")
                    // A pending session counts only when both the order id and the claim token are
                    // non-blank.
                    val hasPaymentSession = !orderId.isNullOrBlank() && !claimToken.isNullOrBlank()
                    val customerEmail = this.activity.activationPreferences.getString("customer_email", null)?.trim()?.lowercase(Locale.US)
                    // Recovery is considered only when there is no pending payment session.
                    var canRecover = !hasPaymentSession
                    if (canRecover) {
                        // Recovery needs no persisted subscription, a stored email, no attempt
                        // since resume, and 60 s since the last attempt. For example, a last
                        // attempt at 100000 ms with now at 150000 ms gives 50000 < 60000, so it is
                        // not due.
                        if (!(!this.activity.hasPersistedActiveSubscription() && !customerEmail.isNullOrBlank() && !this.activity.recoveryAttemptedThisResume && System.currentTimeMillis() - this.activity.activationPreferences.getLong("last_recovery_attempt", 0L) >= 60_000L)) {
                            recoveryDue = false
                        }
                        if (!recoveryDue) {
                            canRecover = false
                        }
                    }
                    if (hasPaymentSession || canRecover) {
                        // Set before launching, so a later run sees it and skips.
                        activity.automaticPaymentCheckRunning = true
                        if (canRecover) {
                            activity.recoveryAttemptedThisResume = true
                            // Persisting the timestamp keeps the 60-second throttle across
                            // resumes.
                            activity.activationPreferences.edit().putLong("last_recovery_attempt", System.currentTimeMillis()).apply()
                        }
                        activity.lifecycleScope.launch {
                            CheckAutomaticPaymentActivationAction(hasPaymentSession, activity, orderId, claimToken, customerEmail).run()
                        }
                    }
                }
                return
            }
            else -> {
                // When the screen is inactive the runnable returns without reposting, which ends
                // the countdown loop.
                if (!activity.screenActive) {
                    return
                }
                val linkDialog = activity.activeLinkDialog
                if (linkDialog != null && linkDialog.isShowing) {
                    // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2. Time
                    // already past expiry clamps to 0.
                    var remaining = (this.activity.activeLinkExpiresAtMillis - System.currentTimeMillis() + 999) / 1000
                    if (remaining < 0) {
                        remaining = 0
                    }
                    val countdown = this.activity.activeLinkCountdown
                    if (countdown != null) {
                        var copyButton = this.activity.activeLinkCopyButton
                        // At zero the dialog shows the expired text, the copy button is disabled,
                        // and nothing is reposted.
                        if (remaining == 0L) {
                            countdown.text = this.activity.getString(R.string.black_vpn_link_expired)
                            if (copyButton != null) {
                                copyButton.isEnabled = false
                            }
                            return
                        }
                        // Splits the seconds into minutes and seconds; for example, 125 shows as 2
                        // and 5.
                        countdown.text = this.activity.getString(
                            R.string.black_vpn_link_expires_in,
                            remaining / 60,
                            remaining % 60,
                        )
                        if (copyButton != null) {
                            copyButton.isEnabled = true
                        }
                        // Reposts only while the countdown view exists and the link is still live.
                        activity.handler.postDelayed(this, 1000)
                    }
                }
                return
            }
        }
    }
}
