/*
 * Runs the main VPN screen: it binds the views, turns access codes and payments into an installed
 * tunnel profile, links a computer through a short-lived code, and switches the tunnel on and off.
 * Work moves through small flags such as activationInProgress, tunnelStateChangeInProgress,
 * refreshRunning and deviceLinkInProgress, which keep a second request from starting while one is
 * in flight. A main-looper handler drives three repeating jobs: the one-second UI refresh, the
 * payment poll and the link-code countdown. They are started in onResume and removed in onPause,
 * and only repost while screenActive is set. Plain preferences hold the activated tunnel name, its
 * expiry under expiryKey(name), the device id and payment request data. The secure store holds the
 * device token and the pending order credentials.
 */
package org.amnezia.awg.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import app.faster.vpn1.R

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.net.ssl.SSLHandshakeException
import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.amnezia.awg.Application
import org.amnezia.awg.activation.ActivationClient
import org.amnezia.awg.activation.ActivationException
import org.amnezia.awg.activation.DeviceLinkClient
import org.amnezia.awg.activation.DeviceLinkException
import org.amnezia.awg.activation.DeviceLinkResult
import org.amnezia.awg.activation.PaymentClaimResult
import org.amnezia.awg.activation.PaymentClient
import org.amnezia.awg.activation.PaymentException
import org.amnezia.awg.activation.SecurePreferenceStore
import org.amnezia.awg.backend.LocalSitesRoutePolicy
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.model.ObservableTunnel
import org.amnezia.awg.util.ErrorMessages
import org.amnezia.awg.widget.ToggleSwitch

/**
 * Most members are internal so that the listener, runnable and action helpers in the same module,
 * which are all built with this activity, can read and change its views and flags directly.
 */
class FasterActivity : AppCompatActivity() {
    private lateinit var statusPill: TextView
    internal lateinit var statusTitle: TextView
    internal lateinit var statusSubtitle: TextView
    internal lateinit var profileName: TextView
    internal lateinit var sessionTime: TextView
    private lateinit var downloadValue: TextView
    private lateinit var uploadValue: TextView
    internal lateinit var connectButton: MaterialButton
    private lateinit var connectSwitchTrack: View
    private lateinit var connectSwitchThumb: MaterialCardView
    internal lateinit var connectionMarker: View
    internal lateinit var connectionMarkerHalo: View
    internal lateinit var mainScreen: ScrollView
    internal lateinit var accessSection: View
    internal lateinit var accessCodeInput: EditText
    internal lateinit var accessActivateButton: MaterialButton
    internal lateinit var accessStateTitle: TextView
    internal lateinit var accessExpiryValue: TextView
    private lateinit var remainingDays: TextView
    internal lateinit var linkComputerButton: MaterialButton
    internal lateinit var localSitesSwitch: ToggleSwitch

    /**
     * Holds customer_email, activated_tunnel, expiry:<tunnel name>, device_id,
     * pending_payment_created_at and the payment_request_* fields. It is lazy because a property
     * initializer runs before the activity has a base context to read preferences from.
     */
    internal val activationPreferences by lazy {
        getSharedPreferences("faster_activation", MODE_PRIVATE)
    }
    /**
     * Holds device_token, pending_order_id and pending_claim_token. Values are read with get and
     * written with put, and removed through its preferences editor.
     */
    internal val paymentSecrets by lazy {
        SecurePreferenceStore(this)
    }
    /**
     * Set by activateShortCode. While it is true, changeTunnelState ignores requests and
     * stylePowerSwitch keeps the connect button disabled; this method itself never clears it.
     */
    internal var activationInProgress = false
    /**
     * Set by changeTunnelState and by the local-sites switch listener. While it is true, further
     * tunnel changes are ignored and the connect button stays disabled.
     */
    internal var tunnelStateChangeInProgress = false
    internal var currentTunnel: ObservableTunnel? = null
    internal var connectedAt: Long? = null
    /**
     * toggleTunnel reads this to choose the direction: DOWN when true, UP when false.
     */
    internal var tunnelConnected = false
    /**
     * The tunnel waiting on the system VPN permission prompt; vpnPermissionLauncher consumes it
     * when the prompt returns.
     */
    private var pendingTunnel: ObservableTunnel? = null
    /**
     * True only between onResume and onPause. refreshRunnable and schedulePaymentCheck post
     * nothing while it is false.
     */
    internal var screenActive = false
    /**
     * Every runnable here runs on the main thread, so the plain fields they share are only touched
     * from one thread.
     */
    internal val handler = android.os.Handler(android.os.Looper.getMainLooper())
    internal var deviceLinkInProgress = false
    internal var automaticPaymentCheckRunning = false
    internal var refreshRunning = false
    /**
     * The code, expiry, dialog and widgets of the link dialog now open. The dialog's dismiss
     * listener resets them together.
     */
    internal var activeLinkCode: String? = null
    internal var activeLinkExpiresAtMillis = 0L
    internal var activeLinkDialog: AlertDialog? = null
    /**
     * Kept so that stopLinkCountdown can remove exactly the runnable that was posted.
     */
    private var linkCountdownRunnable: Runnable? = null
    internal var activeLinkCountdown: TextView? = null
    internal var activeLinkCopyButton: MaterialButton? = null
    /**
     * The previous traffic counters and their sample time. Null means there is no baseline yet,
     * and the next sample reports zero speed.
     */
    private var lastRxBytes: Long? = null
    private var lastTxBytes: Long? = null
    private var lastSpeedSampleAtMs: Long? = null
    internal var recoveryAttemptedThisResume = false

    /**
     * Chooses one of four styles in stylePowerSwitch: track colour, knob colour and edge, knob
     * travel, and the button's content description.
     */
    private enum class SwitchVisualState {
        OFF,
        CONNECTING,
        ON,
        SUBSCRIPTION_REQUIRED
    }

    /**
     * Re-posts itself every second while screenActive is true. onPause also removes it, so at most
     * one copy stays queued. Overlapping runs are harmless because refreshUi drops a call while an
     * earlier refresh is still running.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshUi()
            if (screenActive) {
                handler.postDelayed(this, 1000L)
            }
        }
    }
    /**
     * Claims the pending order, or recovers a purchase by the saved e-mail, with no check already
     * in flight.
     */
    private val paymentPollRunnable = FasterActivityRefreshRunnable(this, 1)

    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * as the Activity Result API requires. When the user allows the VPN, the callback calls
     * changeTunnelState again, where VpnService.prepare is checked once more; a decline ends there.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pendingTunnel?.let {
            // The launch ran inside changeTunnelState's try, and its finally has already cleared
            // tunnelStateChangeInProgress, so this second call is not blocked by the flag and
            // checks the subscription and permission again.
            pendingTunnel = null
            if (result.resultCode == RESULT_OK) changeTunnelState(it, Tunnel.State.UP)
        }
    }

    /**
     * ADJUST_RESIZE lets the scroll view shrink above the keyboard. STATE_ALWAYS_HIDDEN keeps the
     * keyboard closed when the screen opens, even though the access field can take focus.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        setContentView(R.layout.activity_black_vpn)

        statusPill = findViewById(R.id.status_pill)
        statusTitle = findViewById(R.id.status_title)
        statusSubtitle = findViewById(R.id.status_subtitle)
        profileName = findViewById(R.id.profile_name)
        sessionTime = findViewById(R.id.session_time)
        downloadValue = findViewById(R.id.download_value)
        uploadValue = findViewById(R.id.upload_value)
        connectButton = findViewById(R.id.connect_button)
        connectSwitchTrack = findViewById(R.id.connect_switch_track)
        connectSwitchThumb = findViewById(R.id.connect_switch_thumb)
        val currentLocationCard: MaterialCardView = findViewById(R.id.current_location_card)
        connectionMarker = findViewById(R.id.connection_marker)
        connectionMarkerHalo = findViewById(R.id.connection_marker_halo)
        mainScreen = findViewById(R.id.main_screen)
        accessSection = findViewById(R.id.access_section)
        accessCodeInput = findViewById(R.id.access_code_input)
        accessActivateButton = findViewById(R.id.access_activate_button)
        accessStateTitle = findViewById(R.id.access_state_title)
        accessExpiryValue = findViewById(R.id.access_expiry_value)
        remainingDays = findViewById(R.id.remaining_days)
        linkComputerButton = findViewById(R.id.link_computer_button)
        localSitesSwitch = findViewById(R.id.local_sites_switch)
        // The layout's own padding is captured before any insets are applied and passed to the
        // listener as its base values.
        val initialMainTop = mainScreen.paddingTop
        val initialMainBottom = mainScreen.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(
            mainScreen,
            FasterActivityInsetsListener(this, initialMainTop, initialMainBottom)
        )
        accessCodeInput.onFocusChangeListener = FasterActivityFocusListener(this)
        // Asks for insets to be dispatched now that the listener is in place, so the first layout
        // already gets the adjusted padding.
        ViewCompat.requestApplyInsets(mainScreen)

        findViewById<Button>(R.id.buy_subscription_button).setOnClickListener {
            showSubscriptionDialog()
        }
        // This handler only schedules the scroll to the access controls; no clipboard is read
        // here.
        findViewById<Button>(R.id.paste_key_button).setOnClickListener {
            scheduleAccessControlsScroll()
        }
        connectButton.setOnClickListener(FasterActivityClickListener(this, 2))
        findViewById<View>(R.id.access_tab_button).setOnClickListener {
            showAccessBlock()
        }
        findViewById<View>(R.id.settings_button).setOnClickListener(FasterActivityClickListener(this, 4))
        // On devices without support, the switch shows the saved setting but is disabled and drawn
        // at 45% opacity, and no listener is attached.
        val localSitesSupported = LocalSitesRoutePolicy.isSupported()
        localSitesSwitch.setCheckedInternal(LocalSitesRoutePolicy.isEnabled(this))
        localSitesSwitch.isEnabled = localSitesSupported
        localSitesSwitch.alpha = if (localSitesSupported) 1f else 0.45f
        if (localSitesSupported) {
            // The listener blocks other tunnel changes and disables the switch itself while the
            // coroutine runs. It passes both the requested state and the switch's current checked
            // value to the action.
            localSitesSwitch.listener = ToggleSwitch.Listener { enabled ->
                // ChangeLocalSitesBypassAction clears the flag and enables the switch again.
                tunnelStateChangeInProgress = true
                localSitesSwitch.isEnabled = false
                val previous = localSitesSwitch.isChecked
                lifecycleScope.launch { ChangeLocalSitesBypassAction(this@FasterActivity, enabled, previous).run() }
            }
        }
        findViewById<View>(R.id.local_sites_info_button).setOnClickListener {
            showLocalSitesInfo()
        }
        findViewById<View>(R.id.local_sites_card).setOnClickListener(FasterActivityOnClickListener(this, localSitesSupported))
        // Clears any earlier error and forces uppercase. Calling setText from afterTextChanged
        // runs this watcher once more, but the second pass finds the text already uppercase and
        // stops. The cursor is then moved back to the end.
        accessCodeInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                accessCodeInput.error = null
                val value = s?.toString().orEmpty()
                val uppercase = value.uppercase()
                if (uppercase != value) {
                    accessCodeInput.setText(uppercase)
                    accessCodeInput.setSelection(accessCodeInput.text.length)
                }
            }
        })
        // Activates on the IME Done action, or on a hardware Enter press counted only on
        // ACTION_DOWN, so that key-up does not activate a second time.
        accessCodeInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                activateShortCode(accessCodeInput.text.toString())
                true
            } else {
                false
            }
        }
        accessCodeInput.setOnClickListener {
            scheduleAccessControlsScroll()
        }
        accessActivateButton.setOnClickListener {
            activateShortCode(accessCodeInput.text.toString())
        }
        linkComputerButton.setOnClickListener(FasterActivityClickListener(this, 7))
        // Posted so that it runs after the first layout. It does nothing unless the access field
        // already has focus.
        mainScreen.post { scrollAccessCodeIntoView() }
        // When the main screen is hidden, back shows it again instead of leaving; otherwise the
        // activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mainScreen.visibility != View.VISIBLE) {
                    mainScreen.visibility = View.VISIBLE
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Restarts the loops that onPause stopped. Each runnable is removed before it is posted, so
     * returning to the screen never queues a second copy. The payment check runs at once, and a
     * link dialog that stayed open gets a fresh countdown runnable.
     */
    override fun onResume() {
        super.onResume()
        screenActive = true
        recoveryAttemptedThisResume = false
        stopSpeedHeartbeat()
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
        schedulePaymentCheck(0L)
        activeLinkDialog?.takeIf { it.isShowing }?.let {
            stopLinkCountdown()
            linkCountdownRunnable = FasterActivityRefreshRunnable(this, 2)
            handler.post(linkCountdownRunnable!!)
        }
    }

    /**
     * Re-requests insets so the padding reflects the keyboard, then posts the scroll so it
     * measures after that layout pass.
     */
    internal fun scheduleAccessControlsScroll() {
        ViewCompat.requestApplyInsets(mainScreen)
        mainScreen.post { scrollAccessCodeIntoView() }
    }

    /**
     * Shows the main screen and the access section and closes the keyboard. The scroll is posted
     * on the section so that it runs once the section has been laid out.
     */
    internal fun showAccessBlock() {
        mainScreen.visibility = View.VISIBLE
        stopSpeedHeartbeat()
        hideAccessKeyboard()
        accessSection.visibility = View.VISIBLE
        accessSection.post { scrollAccessCodeIntoView() }
    }

    /**
     * Scrolls by the smallest amount that keeps the code field and the activate button inside the
     * visible band. For example, with scrollY 0, height 2000, padding 100 top and 600 bottom at
     * density 2, the band runs from 124 to 1368. A field top of 1200 with a button bottom of 1500
     * fits in that band, so the view scrolls down by 132. When the two together are taller than
     * the band, the field's top is aligned to the top limit.
     */
    internal fun scrollAccessCodeIntoView() {
        if (!accessCodeInput.hasFocus() || mainScreen.visibility != View.VISIBLE) return
        val margin = dp(12)
        val bottomLimit = mainScreen.scrollY + mainScreen.height - mainScreen.paddingBottom - dp(16)
        val topLimit = mainScreen.scrollY + mainScreen.paddingTop + margin
        // The band can be empty when the bottom padding or keyboard takes nearly the whole height;
        // then nothing is scrolled.
        if (bottomLimit <= topLimit) return

        val codeRect = Rect()
        accessCodeInput.getDrawingRect(codeRect)
        // Both rectangles are converted to the scroll view's content coordinates, which already
        // include scrollY, the same frame as the two limits.
        mainScreen.offsetDescendantRectToMyCoords(accessCodeInput, codeRect)

        val activateRect = Rect()
        accessActivateButton.getDrawingRect(activateRect)
        mainScreen.offsetDescendantRectToMyCoords(accessActivateButton, activateRect)
        // The IME can cover the action button even when EditText itself remains visible.
        // Keep both the code and activation button inside the usable screen area.
        val delta = if (activateRect.bottom - codeRect.top <= bottomLimit - topLimit) {
            when {
                activateRect.bottom > bottomLimit -> activateRect.bottom - bottomLimit
                codeRect.top < topLimit -> codeRect.top - topLimit
                else -> 0
            }
        } else {
            codeRect.top - topLimit
        }
        if (delta != 0) mainScreen.scrollBy(0, delta)
    }

    /**
     * Adds the note about missing support only when LocalSitesRoutePolicy reports the feature as
     * unsupported.
     */
    internal fun showLocalSitesInfo() {
        val message = buildString {
            append(getString(R.string.black_vpn_local_sites_message))
            if (!LocalSitesRoutePolicy.isSupported()) {
                append("\n\n")
                append(getString(R.string.black_vpn_local_sites_unsupported))
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.black_vpn_local_sites_title)
            .setMessage(message)
            .setPositiveButton(R.string.black_vpn_help_close, null)
            .show()
    }

    /**
     * Builds the payment dialog. The field is prefilled with the saved customer_email, and both
     * the pay button and the field's Done or Send action go through createPayment with the same
     * views.
     */
    internal fun showSubscriptionDialog() {
        hideAccessKeyboard()
        val dialogView = layoutInflater.inflate(R.layout.dialog_subscription, null)
        val payButton = dialogView.findViewById<MaterialButton>(R.id.pay_subscription_button)
        val haveCodeButton = dialogView.findViewById<TextView>(R.id.have_access_code_button)
        val emailInput = dialogView.findViewById<EditText>(R.id.customer_email_input)
        val errorText = dialogView.findViewById<TextView>(R.id.payment_error_text)
        val savedEmail = activationPreferences.getString("customer_email", "")
        emailInput.setText(savedEmail ?: "")
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .create()
        payButton.setOnClickListener(PaymentClickListener(emailInput, this, errorText, payButton, dialog))
        emailInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                createPayment(emailInput, this, errorText, payButton, dialog)
                true
            } else {
                false
            }
        }
        // Closes the dialog and moves focus to the access code field on the main screen.
        haveCodeButton.setOnClickListener {
            dialog.dismiss()
            accessCodeInput.requestFocus()
        }
        dialog.show()
        // The width is set after show, on the window that exists by then. It is the screen width
        // less 32dp, capped at 390dp and at least 1px; at density 3 on a 1080px screen that is
        // min(984, 1170) = 984px.
        val displayMetrics = resources.displayMetrics
        val horizontalMargin = dp(32)
        val maxDialogWidth = dp(390)
        val availableWidth = displayMetrics.widthPixels - horizontalMargin
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
            attributes = attributes.apply { dimAmount = 0.42f }
            setLayout(minOf(availableWidth, maxDialogWidth).coerceAtLeast(1), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Posted so that the view is attached before focus is requested. The window's soft-input
        // mode keeps the keyboard hidden, so showSoftInput has to open it explicitly for the
        // e-mail field.
        dialogView.post {
            emailInput.requestFocus()
            emailInput.setSelection(emailInput.text?.length ?: 0)
            val imm = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
            imm.showSoftInput(emailInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Closes the keyboard using the access field's window token and clears the field's focus.
     */
    internal fun hideAccessKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(accessCodeInput.windowToken, 0)
        accessCodeInput.clearFocus()
    }

    /**
     * Normalizes the input first, so "abcd-efgh-jk23" becomes "FAST-ABCD-EFGH-JK23". Invalid input
     * shows the error even while an activation is running, because the check comes before the
     * in-progress guard. A valid code is written back into the field; the text watcher then clears
     * any error.
     */
    internal fun activateShortCode(input: String) {
        val code = normalizeActivationCode(input)
        if (!ACTIVATION_CODE.matches(code)) {
            val message = getString(R.string.faster_invalid_activation_code)
            accessCodeInput.error = message
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        if (accessCodeInput.text.toString() != code) {
            accessCodeInput.setText(code)
            accessCodeInput.setSelection(code.length)
        }
        if (activationInProgress) return
        activationInProgress = true
        lifecycleScope.launch { activateShortCodeAsync(code) }
    }

    /**
     * Compares normalized forms, so a clip holding "abcd-efgh-jk23" matches the code
     * "FAST-ABCD-EFGH-JK23". A match is overwritten with an empty plain-text clip.
     */
    internal fun clearClipboardIfMatching(code: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clipText = clipboard.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()
        if (clipText != null && normalizeActivationCode(clipText) == normalizeActivationCode(code)) {
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }

    /**
     * Runs only one link request at a time and disables the button during it. Any failure is
     * reported through showError, and the finally restores the flag and the button on success or
     * error.
     */
    private fun startDeviceLink() {
        if (deviceLinkInProgress) return
        deviceLinkInProgress = true
        linkComputerButton.isEnabled = false
        lifecycleScope.launch {
            try {
                showDeviceLinkDialog(createComputerLinkWithRecovery())
            } catch (error: Exception) {
                showError(error)
            } finally {
                deviceLinkInProgress = false
                linkComputerButton.isEnabled = true
            }
        }
    }

    /**
     * Tries the stored device token first. Only an HTTP 401 is handled here: it drops the token
     * and falls back to recovering the purchase by the saved e-mail, while other errors are
     * rethrown. A recovered order must have status "ready" and carry an activation. Its token is
     * stored before the tunnel profile is replaced, and the new token is then used to create the
     * link.
     */
    internal suspend fun createComputerLinkWithRecovery(): DeviceLinkResult {
        val deviceId = getOrCreateDeviceId()
        val deviceToken = paymentSecrets.get("device_token")
        if (!deviceToken.isNullOrBlank()) {
            try {
                return DeviceLinkClient.create(this, deviceId, deviceToken)
            } catch (e: DeviceLinkException) {
                if (e.httpStatus != 401) throw e
                // The stored token was rejected; drop it and recover a fresh one from the purchase.
                val editor = paymentSecrets.preferences.edit()
                editor.remove("device_token")
                editor.apply()
            }
        }
        // The e-mail is normalized the same way createPayment does it (trimmed, lowercased), and
        // anything that is not a valid address throws.
        val email = activationPreferences.getString("customer_email", null)
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            ?: throw PaymentException("Purchase email unavailable")
        val claim = PaymentClient.recoverOrder(this, email, deviceId)
        val activation = claim.activation?.takeIf { claim.status == "ready" }
            ?: throw PaymentException("Purchase is not ready")
        paymentSecrets.put("device_token", activation.deviceToken)
        createOrReplaceTunnel(activation.configText, activation.profileName, activation.expiresAtMillis)
        return DeviceLinkClient.create(this, deviceId, activation.deviceToken)
    }

    /**
     * Dismisses any earlier link dialog, stores the new code and widgets in the activeLink*
     * fields, and starts a fresh countdown.
     */
    internal fun showDeviceLinkDialog(result: DeviceLinkResult) {
        activeLinkDialog?.dismiss()
        val dialogView = layoutInflater.inflate(R.layout.dialog_device_link, null)
        val codeValue = dialogView.findViewById<TextView>(R.id.link_code_value)
        val countdown = dialogView.findViewById<TextView>(R.id.link_code_countdown)
        val copyButton = dialogView.findViewById<MaterialButton>(R.id.link_code_copy_button)
        val closeButton = dialogView.findViewById<TextView>(R.id.link_code_close_button)
        codeValue.text = result.code
        activeLinkCode = result.code
        activeLinkExpiresAtMillis = result.expiresAtMillis
        activeLinkCountdown = countdown
        activeLinkCopyButton = copyButton

        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .create()
        activeLinkDialog = dialog
        copyButton.setOnClickListener(FasterActivityClickListener(this, 9))
        closeButton.setOnClickListener { dialog.dismiss() }
        // The identity check stops the dismissal of a replaced dialog from clearing the state of
        // the dialog that replaced it.
        dialog.setOnDismissListener {
            if (activeLinkDialog === dialog) {
                stopLinkCountdown()
                activeLinkDialog = null
                activeLinkCode = null
                activeLinkExpiresAtMillis = 0L
                activeLinkCountdown = null
                activeLinkCopyButton = null
            }
        }
        dialog.show()
        // Uses the same window styling and width rule as the subscription dialog: screen width
        // less 32dp, at least 1px, at most 390dp.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply { dimAmount = 0.42f }
            val availableWidth = (resources.displayMetrics.widthPixels - dp(32)).coerceAtLeast(1)
            setLayout(minOf(availableWidth, dp(390)), android.view.WindowManager.LayoutParams.WRAP_CONTENT)
        }

        // Ticks every second while this dialog is showing and time remains.
        stopLinkCountdown()
        linkCountdownRunnable = FasterActivityRefreshRunnable(this, 2)
        handler.post(linkCountdownRunnable!!)
    }

    /**
     * Rounds the remaining time up to whole seconds: 61,500 ms left gives (61500 + 999) / 1000 =
     * 62, shown as "01:02". Past expiry it shows "00:00" and disables the copy button.
     */
    private fun updateLinkCountdownText() {
        val secondsLeft = ((activeLinkExpiresAtMillis - System.currentTimeMillis() + 999) / 1000)
            .coerceAtLeast(0L)
        activeLinkCountdown?.text = String.format(
            Locale.US,
            "%02d:%02d",
            secondsLeft / 60,
            secondsLeft % 60
        )
        activeLinkCopyButton?.isEnabled = secondsLeft > 0L
    }

    /**
     * Removes only the runnable this activity posted and forgets it. A later call does nothing.
     */
    internal fun stopLinkCountdown() {
        linkCountdownRunnable?.let(handler::removeCallbacks)
        linkCountdownRunnable = null
    }

    /**
     * Marked BROWSABLE so that only apps that accept web links handle the URL. Any failure to
     * start one, such as no matching app, becomes a log entry and a toast.
     */
    internal fun openPaymentPage(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "Unable to open SBP payment link", e)
            Toast.makeText(this, R.string.faster_payment_link_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The order of the branches matters: SocketTimeoutException and SSLHandshakeException are both
     * IOExceptions, so they must be matched before the general IOException branch.
     */
    internal fun paymentFailureMessage(error: Throwable): String {
        return when (error) {
            is SocketTimeoutException -> getString(R.string.faster_payment_timeout)
            is SSLHandshakeException -> getString(R.string.faster_payment_secure_connection_failed)
            is IOException -> getString(R.string.faster_payment_network_failed)
            is PaymentException -> getString(
                when (error.httpStatus) {
                    // 400, 404 and 422 mean the request was rejected, 409 asks for a retry
                    // shortly, 429 means rate limiting, and 502 to 504 mean the provider is
                    // unavailable. Any other status gets the generic server message.
                    400, 404 -> R.string.faster_payment_request_rejected
                    409 -> R.string.faster_payment_retry_shortly
                    422 -> R.string.faster_payment_request_rejected
                    429 -> R.string.faster_payment_rate_limited
                    502, 503, 504 -> R.string.faster_payment_provider_unavailable
                    else -> R.string.faster_payment_server_failed
                }
            )
            else -> getString(R.string.faster_payment_creation_failed)
        }
    }

    /**
     * Failure statuses drop the pending order and say so. "ready" installs the profile, stores the
     * device token, clears the pending order and returns to the main screen. Any other status
     * polls again in 7 seconds, but only within 30 minutes of pending_payment_created_at. A
     * "ready" result with no activation throws PaymentException.
     */
    internal suspend fun handleAutomaticPaymentResult(result: PaymentClaimResult) {
        when (result.status) {
            "expired", "failed", "refund", "refunded", "fail" -> {
                clearPendingPayment()
                Toast.makeText(this, R.string.faster_payment_not_completed, Toast.LENGTH_LONG).show()
            }
            "ready" -> {
                val activation = result.activation ?: throw PaymentException("Missing VPN profile")
                createOrReplaceTunnel(activation.configText, activation.profileName, activation.expiresAtMillis)
                paymentSecrets.put("device_token", activation.deviceToken)
                clearPendingPayment()
                hideAccessKeyboard()
                mainScreen.visibility = View.VISIBLE
                stopSpeedHeartbeat()
                mainScreen.post { refreshUi() }
                Toast.makeText(this, R.string.faster_payment_activated_automatically, Toast.LENGTH_LONG).show()
            }
            else -> {
                if (shouldContinueActivePaymentPolling()) {
                    schedulePaymentCheck(7000L)
                }
            }
        }
    }

    /**
     * Parses the config on the IO dispatcher, then reuses the tunnel named in activated_tunnel if
     * the manager still has it. That tunnel is brought down if it is up, then given the new
     * config. Otherwise a new tunnel is created under a unique name. Both paths set currentTunnel
     * and store the expiry under expiryKey(name).
     */
    internal suspend fun createOrReplaceTunnel(
        configText: String,
        profileName: String,
        expiresAtMs: Long,
    ): ObservableTunnel {
        val parsed = withContext(Dispatchers.IO) { Config.parse(configText.byteInputStream()) }
        val manager = Application.getTunnelManager()
        val tunnels = manager.getTunnels()
        val savedName = activationPreferences.getString("activated_tunnel", null)
        val existing = savedName?.let { name ->
            val index = tunnels.indexOfKey(name)
            if (index >= 0) tunnels[index] else null
        }

        if (existing != null) {
            if (existing.state == Tunnel.State.UP) {
                existing.setStateAsync(Tunnel.State.DOWN)
            }
            existing.setConfigAsync(parsed)
            currentTunnel = existing
            activationPreferences.edit()
                .putString("activated_tunnel", existing.name)
                .putLong(expiryKey(existing.name), expiresAtMs)
                .apply()
            return existing
        }

        // Characters outside A-Z, 0-9 and _=+.- become '-', edge dashes are trimmed, and the
        // result is cut to 15 characters; "Black us 1" becomes "BLACK-US-1", and blank input
        // becomes "BLACK-US".
        val base = profileName.uppercase(Locale.US).replace(Regex("[^A-Z0-9_=+.-]"), "-").trim('-').take(15)
            .ifBlank { "BLACK-US" }
        var tunnelName = base
        var suffix = 2
        // On a name clash a numeric suffix is added, trimming the base so the name stays within 15
        // characters. "BLACK-US-1" becomes "BLACK-US-1-2", and a 15-character base
        // "ABCDEFGHIJKLMNO" becomes "ABCDEFGHIJKLM-2", then "-3" and so on.
        while (tunnels.indexOfKey(tunnelName) >= 0) {
            val tail = "-$suffix"
            tunnelName = base.take(15 - tail.length) + tail
            suffix++
        }
        return manager.create(tunnelName, parsed).also { created ->
            currentTunnel = created
            activationPreferences.edit()
                .putString("activated_tunnel", created.name)
                .putLong(expiryKey(created.name), expiresAtMs)
                .apply()
        }
    }

    /** The connect button: with no tunnel yet, the access code field is brought into view. */
    internal fun toggleTunnel() {
        val tunnel = currentTunnel ?: return scheduleAccessControlsScroll()
        changeTunnelState(tunnel, if (tunnelConnected) Tunnel.State.DOWN else Tunnel.State.UP)
    }

    /**
     * Ignored while an activation or another change is running. Only UP requests check the stored
     * subscription, ask for VPN permission and show the connecting state; DOWN goes straight to
     * the action. The finally also runs on the early return@launch exits, so the flag is always
     * cleared and the UI refreshed.
     */
    private fun changeTunnelState(tunnel: ObservableTunnel, requestedState: Tunnel.State) {
        if (activationInProgress || tunnelStateChangeInProgress) return
        tunnelStateChangeInProgress = true
        lifecycleScope.launch {
            try {
                if (requestedState == Tunnel.State.UP) {
                    if (!hasActiveSubscription(tunnel)) {
                        showSubscriptionRequiredState(tunnel)
                        return@launch
                    }
                    val intent = VpnService.prepare(this@FasterActivity)
                    if (intent != null) {
                        pendingTunnel = tunnel
                        vpnPermissionLauncher.launch(intent)
                        return@launch
                    }
                    showConnectingState()
                }
                ChangeTunnelStateAction(this@FasterActivity, requestedState, tunnel).run()
            } catch (error: Exception) {
                showError(error)
            } finally {
                tunnelStateChangeInProgress = false
                refreshUi()
            }
        }
    }

    /**
     * Allows one refresh at a time; calls made while refreshRunning is set are dropped, not
     * queued.
     */
    internal fun refreshUi() {
        if (refreshRunning) return
        refreshRunning = true
        lifecycleScope.launch { refreshUiAsync() }
    }

    /**
     * Matches substrings of the lowercased server message, and the first match wins. "Code
     * expired" maps to the expiry text, "Device limit reached" to the device-limit text, and
     * anything unmatched to the generic activation failure.
     */
    internal fun showActivationError(error: ActivationException) {
        val message = (error.message ?: "").lowercase(Locale.US)
        val resId = when {
            message.contains("not found") || message.contains("invalid code") -> R.string.faster_code_not_found
            message.contains("expired") -> R.string.faster_subscription_expired
            message.contains("revoked") -> R.string.faster_subscription_revoked
            message.contains("device limit") -> R.string.faster_device_limit
            else -> R.string.faster_activation_failed
        }
        Log.e(TAG, "Activation rejected: " + error.message)
        val text = getString(resId)
        accessCodeInput.error = text
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * showConnectedState, showConnectingState and showDisconnectedState each set the pill text,
     * colour and background, the title and the subtitle, then restyle the switch.
     */
    internal fun showConnectedState() {
        statusPill.text = getString(R.string.faster_protected)
        statusPill.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_green))
        statusPill.background = pill(ContextCompat.getColor(this, R.color.black_vpn_indigo_soft))
        statusTitle.text = getString(R.string.black_vpn_state_on)
        statusTitle.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_warm_text))
        statusSubtitle.text = getString(R.string.faster_connected_subtitle)
        stylePowerSwitch(SwitchVisualState.ON)
    }

    internal fun showConnectingState() {
        statusPill.text = getString(R.string.faster_connecting)
        statusPill.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_amber))
        statusPill.background = pill(ContextCompat.getColor(this, R.color.black_vpn_surface_soft))
        statusTitle.text = getString(R.string.black_vpn_state_connecting)
        statusTitle.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_amber))
        statusSubtitle.text = getString(R.string.faster_connecting_subtitle)
        stylePowerSwitch(SwitchVisualState.CONNECTING)
    }

    internal fun showDisconnectedState() {
        statusPill.text = getString(R.string.faster_offline)
        statusPill.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_warm_muted))
        statusPill.background = pill(ContextCompat.getColor(this, R.color.black_vpn_surface_soft))
        statusTitle.text = getString(R.string.black_vpn_state_off)
        statusTitle.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_warm_text))
        statusSubtitle.text = getString(R.string.faster_disconnected_subtitle)
        stylePowerSwitch(SwitchVisualState.OFF)
    }

    /**
     * Expiry is taken from the tunnel's stored value. A value from 1 up to now reads as expired.
     * Zero, a null tunnel or a future expiry reads as no subscription, for example when the tunnel
     * is not the one named in activated_tunnel.
     */
    internal fun showSubscriptionRequiredState(tunnel: ObservableTunnel?) {
        val expiresAt = tunnel?.let { activationPreferences.getLong(expiryKey(it.name), 0L) } ?: 0L
        val expired = expiresAt in 1L..System.currentTimeMillis()
        statusPill.text = getString(R.string.faster_subscription_required_pill)
        statusPill.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_amber))
        statusPill.background = pill(ContextCompat.getColor(this, R.color.black_vpn_surface_soft))
        statusTitle.text = getString(
            if (expired) R.string.faster_subscription_expired_short else R.string.faster_no_subscription_short
        )
        statusTitle.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_error_text))
        statusSubtitle.text = getString(R.string.faster_subscription_required_subtitle)
        stylePowerSwitch(SwitchVisualState.SUBSCRIPTION_REQUIRED)
    }

    /**
     * Turns the exception into user text through ErrorMessages, then shows it as a toast and logs
     * it with the stack trace.
     */
    internal fun showError(error: Throwable) {
        val message = ErrorMessages[error]
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        Log.e(TAG, message, error)
    }

    /**
     * An active tunnel with a stored expiry shows the "until" date. With no tunnel or no expiry,
     * the text depends on whether both pending order values are in the secure store: waiting for
     * payment, or no subscription. Any other case, such as a stored expiry while inactive, shows
     * the expired title with the old date.
     */
    internal fun updateAccessState(tunnel: ObservableTunnel?, active: Boolean) {
        val expiresAt = tunnel?.let { activationPreferences.getLong(expiryKey(it.name), 0L) } ?: 0L
        if (active && expiresAt > 0L) {
            accessStateTitle.text = getString(R.string.faster_access_active)
            val date = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(expiresAt))
            accessExpiryValue.text = getString(R.string.faster_access_until, date)
        } else if (tunnel == null || expiresAt <= 0L) {
            val paymentPending = !paymentSecrets.get("pending_order_id").isNullOrBlank() &&
                !paymentSecrets.get("pending_claim_token").isNullOrBlank()
            if (paymentPending) {
                accessStateTitle.text = getString(R.string.faster_payment_waiting)
                accessExpiryValue.text = getString(R.string.faster_payment_waiting_subtitle)
            } else {
                accessStateTitle.text = getString(R.string.faster_no_active_subscription)
                accessExpiryValue.text = getString(R.string.faster_activate_to_start)
            }
        } else {
            accessStateTitle.text = getString(R.string.faster_access_expired)
            val date = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(expiresAt))
            accessExpiryValue.text = getString(R.string.faster_access_until, date)
        }
    }

    /**
     * The "paid until" date and time appear only when the subscription is active and the expiry is
     * in the future. Any other stored expiry shows the expired text in the error colour, and no
     * expiry shows the no-subscription text.
     */
    internal fun updateRemainingDays(tunnel: ObservableTunnel?, active: Boolean) {
        val expiresAt = tunnel?.let { activationPreferences.getLong(expiryKey(it.name), 0L) } ?: 0L
        val now = System.currentTimeMillis()
        if (active && expiresAt > now) {
            val formatted = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm", Locale.getDefault())
                .withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(expiresAt))
            remainingDays.text = getString(R.string.black_vpn_paid_until, formatted)
            remainingDays.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_warm_muted))
        } else if (expiresAt > 0L) {
            remainingDays.text = getString(R.string.faster_subscription_expired_short)
            remainingDays.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_error_text))
        } else {
            remainingDays.text = getString(R.string.faster_no_subscription_short)
            remainingDays.setTextColor(ContextCompat.getColor(this, R.color.black_vpn_warm_muted))
        }
    }

    /**
     * Converts counter deltas to megabits per second: 1,250,000 bytes over 1,000 ms gives
     * 1,250,000 × 8 × 1000 / (1000 × 1e6) = 10.0. elapsedRealtime is monotonic, so wall-clock
     * changes cannot distort the interval.
     */
    internal fun updateSpeedValues(rxBytes: Long, txBytes: Long) {
        val now = SystemClock.elapsedRealtime()
        val lastSample = lastSpeedSampleAtMs
        val lastRx = lastRxBytes
        val lastTx = lastTxBytes
        val elapsedMs = if (lastSample == null) 0L else now - lastSample
        // Only trust samples taken at a sane interval with monotonically growing counters.
        val valid = lastRx != null && lastTx != null && elapsedMs in 250L..10000L &&
            rxBytes >= lastRx && txBytes >= lastTx
        // A first sample, an interval outside 250 ms to 10 s, or a counter that went down reports
        // 0. The new counters still become the baseline for the next call.
        val downloadMbps = if (valid) {
            (rxBytes - lastRx!!).coerceAtLeast(0L) * 8.0 * 1000.0 / (elapsedMs * 1e6)
        } else {
            0.0
        }
        val uploadMbps = if (valid) {
            (txBytes - lastTx!!).coerceAtLeast(0L) * 8.0 * 1000.0 / (elapsedMs * 1e6)
        } else {
            0.0
        }
        lastRxBytes = rxBytes
        lastTxBytes = txBytes
        lastSpeedSampleAtMs = now
        setSpeedValues(downloadMbps, uploadMbps)
    }

    /**
     * A bare three-group code such as "ABCD-EFGH-JK23" gets the "FAST-" prefix. Anything else is
     * only trimmed and uppercased, so ACTIVATION_CODE rejects it later.
     */
    private fun normalizeActivationCode(input: String): String {
        val normalized = input.trim().uppercase(Locale.US)
        return if (SHORT_ACTIVATION_CODE.matches(normalized)) "FAST-$normalized" else normalized
    }

    /**
     * Requires both that this tunnel is the one recorded in activated_tunnel and that its stored
     * expiry is still in the future. A different tunnel with a valid expiry returns false.
     */
    internal fun hasActiveSubscription(tunnel: ObservableTunnel?): Boolean {
        if (tunnel == null) return false
        val activatedName = activationPreferences.getString("activated_tunnel", null)
        val expiresAt = activationPreferences.getLong(expiryKey(tunnel.name), 0L)
        return activatedName == tunnel.name && expiresAt > System.currentTimeMillis()
    }

    /**
     * Checks the recorded tunnel's expiry without needing a tunnel object, so it works before the
     * tunnel list is loaded.
     */
    internal fun hasPersistedActiveSubscription(): Boolean {
        val name = activationPreferences.getString("activated_tunnel", null) ?: return false
        return activationPreferences.getLong(expiryKey(name), 0L) > System.currentTimeMillis()
    }

    /**
     * Removes the order credentials from the secure store, plus the creation time and
     * payment_request_* fields, so the next createPayment makes a new request id. It also cancels
     * any queued poll.
     */
    internal fun clearPendingPayment() {
        val editor = paymentSecrets.preferences.edit()
        for (key in arrayOf("pending_order_id", "pending_claim_token")) {
            editor.remove(key)
        }
        editor.apply()
        activationPreferences.edit()
            .remove("pending_payment_created_at")
            .remove("payment_request_email")
            .remove("payment_request_id")
            .remove("payment_request_created_at")
            .apply()
        handler.removeCallbacks(paymentPollRunnable)
    }

    /**
     * Always removes the queued poll first, so at most one is ever pending. While paused nothing
     * is posted, and onResume schedules a check at delay 0.
     */
    internal fun schedulePaymentCheck(delayMs: Long) {
        handler.removeCallbacks(paymentPollRunnable)
        if (screenActive) {
            handler.postDelayed(paymentPollRunnable, delayMs)
        }
    }

    /**
     * True only inside a 30-minute window from the stored creation time: 20 minutes after creation
     * gives true, 31 minutes gives false, and no stored time (0) gives false.
     */
    internal fun shouldContinueActivePaymentPolling(): Boolean {
        val createdAt = activationPreferences.getLong("pending_payment_created_at", 0L)
        return createdAt > 0L && System.currentTimeMillis() - createdAt <= ACTIVE_PAYMENT_POLL_WINDOW_MS
    }

    /**
     * Generates a random UUID on first use and saves it. apply writes in the background, but the
     * new value is returned directly, so callers never wait for the write.
     */
    internal fun getOrCreateDeviceId(): String {
        val existing = activationPreferences.getString("device_id", null)
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        activationPreferences.edit().putString("device_id", generated).apply()
        return generated
    }

    /**
     * Stops every repeating job. The speed baseline is also reset, so the first sample after
     * returning reads 0 instead of averaging over the whole paused period.
     */
    override fun onPause() {
        screenActive = false
        stopSpeedHeartbeat()
        resetSpeedSampling()
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(paymentPollRunnable)
        stopLinkCountdown()
        super.onPause()
    }

    /**
     * Dismisses the link dialog so its window does not outlive the activity. The refresh loop was
     * already stopped in onPause.
     */
    override fun onDestroy() {
        stopSpeedHeartbeat()
        handler.removeCallbacks(paymentPollRunnable)
        stopLinkCountdown()
        activeLinkDialog?.dismiss()
        super.onDestroy()
    }

    internal fun setSpeedValues(downloadMbps: Double, uploadMbps: Double) {
        downloadValue.text = formatSpeed(downloadMbps)
        uploadValue.text = formatSpeed(uploadMbps)
    }

    /**
     * The values are destructured from SwitchStyle by position. The knob travels 92dp when on,
     * 46dp while connecting and 0 otherwise, with the direction reversed in right-to-left layouts.
     * The animation starts only when the knob is more than half a pixel away from its target, so
     * the once-per-second refresh does not restart it each time.
     */
    private fun stylePowerSwitch(state: SwitchVisualState) {
        val on = state == SwitchVisualState.ON
        val (trackColor, knobColor, edgeColor, travelDp, description) = when (state) {
            SwitchVisualState.ON -> SwitchStyle(
                getColor(R.color.black_vpn_green),
                getColor(R.color.black_vpn_background),
                getColor(R.color.black_vpn_background),
                92,
                getString(R.string.black_vpn_switch_disconnect)
            )
            SwitchVisualState.CONNECTING -> SwitchStyle(
                getColor(R.color.black_vpn_amber),
                getColor(R.color.black_vpn_background),
                getColor(R.color.black_vpn_background),
                46,
                getString(R.string.black_vpn_state_connecting)
            )
            SwitchVisualState.SUBSCRIPTION_REQUIRED -> SwitchStyle(
                getColor(R.color.black_vpn_surface_soft),
                getColor(R.color.black_vpn_text),
                getColor(R.color.black_vpn_amber),
                0,
                getString(R.string.black_vpn_menu_buy)
            )
            SwitchVisualState.OFF -> SwitchStyle(
                getColor(R.color.black_vpn_surface_soft),
                getColor(R.color.black_vpn_text),
                getColor(R.color.black_vpn_muted),
                0,
                getString(R.string.black_vpn_switch_connect)
            )
        }

        connectSwitchTrack.backgroundTintList = ColorStateList.valueOf(trackColor)
        connectButton.apply {
            // The button stays disabled while connecting or while an activation or tunnel change
            // is running. Its text is blank, so the content description carries the action for
            // accessibility.
            isEnabled = state != SwitchVisualState.CONNECTING && !activationInProgress && !tunnelStateChangeInProgress
            isCheckable = true
            isChecked = on
            text = ""
            setContentDescription(description)
        }
        connectSwitchThumb.setCardBackgroundColor(knobColor)
        connectSwitchThumb.strokeColor = edgeColor
        connectSwitchThumb.strokeWidth =
            if (state == SwitchVisualState.OFF || state == SwitchVisualState.SUBSCRIPTION_REQUIRED) dp(5) else 0
        val target = dp(travelDp).toFloat() *
            if (ViewCompat.getLayoutDirection(connectSwitchTrack) == ViewCompat.LAYOUT_DIRECTION_RTL) -1f else 1f
        if (abs(connectSwitchThumb.translationX - target) > 0.5f) {
            connectSwitchThumb.animate().translationX(target).setDuration(240).start()
        }
    }

    /**
     * The field order must match the destructuring in stylePowerSwitch. Swapping two Int fields
     * would silently swap colours or travel.
     */
    private data class SwitchStyle(
        val trackColor: Int,
        val knobColor: Int,
        val edgeColor: Int,
        val travelDp: Int,
        val contentDescription: String
    )

    /**
     * Clears the baseline, so the next updateSpeedValues call reports 0 and only records new
     * counters.
     */
    internal fun resetSpeedSampling() {
        lastRxBytes = null
        lastTxBytes = null
        lastSpeedSampleAtMs = null
    }

    /**
     * Puts both speed values back to normal scale. The isInitialized checks keep it from throwing
     * if it runs before onCreate has bound the views.
     */
    internal fun stopSpeedHeartbeat() {
        if (::downloadValue.isInitialized) {
            downloadValue.scaleX = 1f
            downloadValue.scaleY = 1f
        }
        if (::uploadValue.isInitialized) {
            uploadValue.scaleX = 1f
            uploadValue.scaleY = 1f
        }
    }

    /**
     * A filled rectangle with 18dp corners in the given colour, used as the status pill
     * background.
     */
    private fun pill(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.displayMetrics.density * 18f
            setColor(color)
        }
    }

    /**
     * Truncates rather than rounds: 12dp at density 2.625 is 31.5, which becomes 31px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "BlackVPN/FasterActivity"
        // A payment request id is reused for up to two hours; automatic payment polling continues
        // for up to 30 minutes after the order is created.
        internal const val PAYMENT_REQUEST_FRESHNESS_MS = 2 * 60 * 60 * 1000L
        private const val ACTIVE_PAYMENT_POLL_WINDOW_MS = 30 * 60 * 1000L
        // The alphabet is A-Z plus 2-9. The digits 0 and 1 are not allowed, so input containing
        // them fails validation.
        val SHORT_ACTIVATION_CODE = Regex("^[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}$")
        val ACTIVATION_CODE = Regex("^FAST-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}$")
        // Matches the lowercase version-4 UUID text that UUID.randomUUID().toString() produces. A
        // saved id in any other form is not reused.
        val PAYMENT_REQUEST_ID = Regex(
            "^[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}$"
        )

        // Each tunnel's expiry is stored under "expiry:" plus its name, so renaming a tunnel loses
        // the link to its expiry.
        fun expiryKey(name: String): String = "expiry:$name"

        // One decimal with a comma separator; negatives are clamped to 0. Locale.US makes sure
        // there is a dot to replace, so 12.345 becomes "12,3".
        private fun formatSpeed(mbps: Double): String {
            return "%.1f".format(Locale.US, mbps.coerceAtLeast(0.0)).replace('.', ',')
        }
    }
}

/**
 * Validates the e-mail and picks the payment request id, then creates the payment. Shared by the
 * pay button and the e-mail field's Done action.
 */
internal fun createPayment(
    emailInput: EditText,
    activity: FasterActivity,
    errorText: TextView,
    payButton: MaterialButton,
    dialog: AlertDialog,
) {
    // The e-mail is trimmed and lowercased before it is checked and compared. Invalid input puts
    // an error on the field, returns focus to it and does nothing else.
    with(activity) {
        val email = emailInput.text.toString().trim().lowercase(Locale.US)
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInput.error = getString(R.string.faster_invalid_email)
            emailInput.requestFocus()
            return
        }

        // A saved id is reused only for the same e-mail, in valid UUID form, and created between 0
        // and 2 hours ago. A creation time later than now falls outside 0..limit and forces a new
        // id, which is saved together with the e-mail and the time.
        val savedRequestEmail = activationPreferences.getString("payment_request_email", null)
        val savedRequestId = activationPreferences.getString("payment_request_id", null)
        val savedCreatedAt = activationPreferences.getLong("payment_request_created_at", 0L)
        val now = System.currentTimeMillis()
        // A recent request for the same e-mail reuses its id so a retry does not create a second payment.
        val paymentRequestId = if (savedRequestEmail == email && savedRequestId != null &&
            FasterActivity.PAYMENT_REQUEST_ID.matches(savedRequestId) && savedCreatedAt > 0 &&
            now - savedCreatedAt in 0..FasterActivity.PAYMENT_REQUEST_FRESHNESS_MS
        ) {
            savedRequestId
        } else {
            UUID.randomUUID().toString().also { requestId ->
                activationPreferences.edit()
                    .putString("payment_request_email", email)
                    .putString("payment_request_id", requestId)
                    .putLong("payment_request_created_at", now)
                    .apply()
            }
        }

        // Hides any earlier error and the keyboard, then disables the pay button and shows the
        // creating text while the suspend overload sends the request.
        errorText.visibility = View.GONE
        (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .hideSoftInputFromWindow(emailInput.windowToken, 0)
        payButton.isEnabled = false
        payButton.text = getString(R.string.faster_creating_payment)
        lifecycleScope.launch { createPayment(email, paymentRequestId, dialog, errorText, payButton) }
    }
}
