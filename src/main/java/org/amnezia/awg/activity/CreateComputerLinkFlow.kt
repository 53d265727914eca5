/*
 * Requests a computer link and shows it in the link dialog. Each failure type gets its own log
 * line and toast. The finally block always clears the in-progress flag and resets the link button,
 * whatever the outcome.
 */
package org.amnezia.awg.activity

import android.util.Log
import android.widget.Toast
import app.faster.vpn1.R
import org.amnezia.awg.activation.DeviceLinkException
import org.amnezia.awg.activation.PaymentException

internal suspend fun FasterActivity.createComputerLinkFlow() {
    try {
        showDeviceLinkDialog(createComputerLinkWithRecovery())
    } catch (error: PaymentException) {
        Log.i("BlackVPN/FasterActivity", "Unable to recover device session for linking: ${error.httpStatus}")
        Toast.makeText(this, R.string.black_vpn_link_recovery_failed, Toast.LENGTH_LONG).show()
    } catch (error: DeviceLinkException) {
        Log.i("BlackVPN/FasterActivity", "Unable to create computer link: ${error.httpStatus}")
        Toast.makeText(this, R.string.black_vpn_link_failed, Toast.LENGTH_LONG).show()
    } catch (error: Throwable) {
        Log.e("BlackVPN/FasterActivity", "Unable to create computer link", error)
        Toast.makeText(this, R.string.black_vpn_link_failed, Toast.LENGTH_LONG).show()
    } finally {
        deviceLinkInProgress = false
        linkComputerButton.isEnabled = true
        linkComputerButton.text = getString(R.string.black_vpn_link_computer)
    }
}
