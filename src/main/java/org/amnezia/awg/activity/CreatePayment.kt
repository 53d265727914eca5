/*
 * Creates a checkout order for the given email and sends the user to its payment page. On success,
 * it saves the email and the order's creation time in activationPreferences and the order id and
 * claim token in paymentSecrets. It then schedules a payment check 3,000 ms ahead, closes the
 * dialog and opens the returned URL. On failure, it shows a message in the dialog and as a toast.
 */
package org.amnezia.awg.activity

import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.faster.vpn1.R
import com.google.android.material.button.MaterialButton
import org.amnezia.awg.activation.PaymentClient
import org.amnezia.awg.activation.PaymentException

internal suspend fun FasterActivity.createPayment(
    email: String,
    requestId: String,
    dialog: AlertDialog,
    paymentError: TextView,
    payButton: MaterialButton,
) {
    try {
        val deviceId = getOrCreateDeviceId()
        val invoice = PaymentClient.createOrder(this, email, deviceId, requestId)
        activationPreferences.edit().putString("customer_email", email).apply()
        paymentSecrets.put("pending_order_id", invoice.orderId)
        paymentSecrets.put("pending_claim_token", invoice.claimToken)
        activationPreferences.edit().putLong("pending_payment_created_at", System.currentTimeMillis()).apply()
        schedulePaymentCheck(3_000L)
        dialog.dismiss()
        openPaymentPage(invoice.paymentUrl)
    } catch (err: PaymentException) {
        Log.e("BlackVPN/FasterActivity", "Payment API rejected checkout with HTTP ${err.httpStatus}", err)
        // The dialog may have been closed while the request ran, so the error is shown only if it
        // is still visible.
        if (dialog.isShowing) {
            val message = paymentFailureMessage(err)
            paymentError.text = message
            paymentError.visibility = View.VISIBLE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    } catch (err: Throwable) {
        Log.e("BlackVPN/FasterActivity", "Unable to create Lava.top invoice", err)
        if (dialog.isShowing) {
            val message = paymentFailureMessage(err)
            paymentError.text = message
            paymentError.visibility = View.VISIBLE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    } finally {
        // After success the dialog is already dismissed, so the button is restored only on the
        // failure paths.
        if (dialog.isShowing) {
            payButton.isEnabled = true
            payButton.text = getString(R.string.faster_pay)
        }
    }
}
