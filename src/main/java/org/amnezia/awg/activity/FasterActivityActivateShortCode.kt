/*
 * Runs one access-code activation for FasterActivity. It locks both buttons and shows a checking
 * state, then asks ActivationClient for a tunnel bound to this device's id, installs it and keeps
 * the returned device token. The finally block always clears activationInProgress, unlocks the
 * buttons and calls refreshUi.
 */
package org.amnezia.awg.activity

import android.util.Log
import android.view.View
import android.widget.Toast
import app.faster.vpn1.R
import org.amnezia.awg.activation.ActivationClient
import org.amnezia.awg.activation.ActivationException

/**
 * Activates an access code, installs the returned tunnel and always
 * re-enables the controls afterwards. Failures are reported to the user.
 */
internal suspend fun FasterActivity.activateShortCodeAsync(code: String) {
    // Both buttons stay disabled until the finally block, so taps cannot start a second activation
    // or a connect while this one runs.
    connectButton.isEnabled = false
    accessActivateButton.isEnabled = false
    accessCodeInput.error = null
    accessStateTitle.text = getString(R.string.faster_activation_checking)
    accessExpiryValue.text = getString(R.string.faster_activation_checking_subtitle)
    statusTitle.text = getString(R.string.faster_activation_checking)
    statusSubtitle.text = getString(R.string.faster_activation_checking_subtitle)
    try {
      val deviceId = getOrCreateDeviceId()
      val activation = ActivationClient.activate(this, code, deviceId)
      // The tunnel is installed before the token is stored, so if installing throws, no token is
      // saved and the generic failure branch runs.
      createOrReplaceTunnel(activation.configText, activation.profileName, activation.expiresAtMillis)
      paymentSecrets.put("device_token", activation.deviceToken)
      clearClipboardIfMatching(code)
      accessCodeInput.text?.clear()
      hideAccessKeyboard()
      mainScreen.visibility = View.VISIBLE
      stopSpeedHeartbeat()
      // Posted, so the focus move runs in a later main-thread message, after the visibility change
      // is handled.
      mainScreen.post {
        accessCodeInput.clearFocus()
        accessActivateButton.requestFocus()
      }
      Toast.makeText(this, R.string.faster_activation_success, Toast.LENGTH_LONG).show()
    } catch (error: ActivationException) {
      showActivationError(error)
    } catch (error: Throwable) {
      Log.e("BlackVPN/FasterActivity", "Unable to activate access code", error)
      val msg = getString(R.string.faster_activation_failed)
      accessCodeInput.error = msg
      Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    } finally {
      activationInProgress = false
      connectButton.isEnabled = true
      accessActivateButton.isEnabled = true
      refreshUi()
    }
}
