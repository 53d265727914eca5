/*
 * Asks the payment service whether access has been activated. With a pending claim it claims the
 * order by id and claim token; otherwise it recovers the order by customer email. Both requests
 * send the device id, and the result goes to the activity. Failures are only logged, and a pending
 * claim is retried after 20 seconds while the activity still wants polling.
 */
package org.amnezia.awg.activity

import android.util.Log
import org.amnezia.awg.activation.PaymentClient
import org.amnezia.awg.activation.PaymentException

internal class CheckAutomaticPaymentActivationAction(
    private val hasPendingClaim: Boolean,
    private val activity: FasterActivity,
    private val orderId: String?,
    private val claimToken: String?,
    private val customerEmail: String?
) {
    suspend fun run() {
        try {
            try {
                // checkNotNull throws if the needed id, token or email is null; the Throwable
                // branch below then handles it as a deferred check.
                val result = if (hasPendingClaim) {
                    PaymentClient.claimOrder(
                        activity,
                        checkNotNull(orderId),
                        checkNotNull(claimToken),
                        activity.getOrCreateDeviceId()
                    )
                } else {
                    PaymentClient.recoverOrder(
                        activity,
                        checkNotNull(customerEmail),
                        activity.getOrCreateDeviceId()
                    )
                }
                activity.handleAutomaticPaymentResult(result)
            } catch (error: PaymentException) {
                // On a claim, 404 or 410 drops the pending payment and schedules no retry.
                if (hasPendingClaim && error.httpStatus in listOf(404, 410)) {
                    activity.clearPendingPayment()
                    return
                }
                Log.i(
                    "BlackVPN/FasterActivity",
                    "Automatic payment check deferred: ${error.message}",
                )
                if (hasPendingClaim && activity.shouldContinueActivePaymentPolling()) {
                    activity.schedulePaymentCheck(20_000L)
                }
                return
            } catch (error: Throwable) {
                Log.i("BlackVPN/FasterActivity", "Automatic payment check deferred", error)
                if (hasPendingClaim && activity.shouldContinueActivePaymentPolling()) {
                    activity.schedulePaymentCheck(20_000L)
                }
                return
            }
        } finally {
            // Runs after every return, clearing the running flag so a later check can start.
            activity.automaticPaymentCheckRunning = false
            activity.refreshUi()
        }
    }
}
