/*
 * Dispatches taps on the main screen's controls to FasterActivity, with kind fixed per button at
 * construction. Toggling the tunnel and creating a computer link both run in the activity's
 * lifecycleScope behind in-progress flags. The menu case builds a dialog whose buttons get
 * DialogActionClickListener kinds 1 to 4. The last case copies the current link code to the
 * clipboard.
 */
package org.amnezia.awg.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import app.faster.vpn1.R

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

// One listener shared by the main screen's buttons; kind picks the action.
class FasterActivityClickListener(
	private val activity: FasterActivity,
	private val kind: Int
) : View.OnClickListener {
	override fun onClick(view: View) {
		when (kind) {
		0 -> {
		activity.showSubscriptionDialog()
		}
		1 -> {
		activity.showAccessBlock()
		}
		2 -> {
		// Taps are ignored while an activation or a tunnel state change is under way. The
		// coroutine is cancelled along with the activity's lifecycle.
		if (!activity.activationInProgress && !activity.tunnelStateChangeInProgress) {
		activity.lifecycleScope.launch {
			activity.toggleTunnel()
		}
		}
		}
		3 -> {
		activity.showAccessBlock()
		}
		4 -> {
		// The keyboard is hidden before the menu dialog opens over the access input.
		activity.hideAccessKeyboard()
		val menu = activity.layoutInflater.inflate(R.layout.dialog_app_menu, null)
		val dialog = MaterialAlertDialogBuilder(activity).setView(menu).create()
		menu.findViewById<MaterialButton>(R.id.menu_buy_button).setOnClickListener(DialogActionClickListener(dialog, 1, activity))
		menu.findViewById<MaterialButton>(R.id.menu_activate_button).setOnClickListener(DialogActionClickListener(dialog, 2, activity))
		menu.findViewById<MaterialButton>(R.id.menu_help_button).setOnClickListener(DialogActionClickListener(dialog, 3, activity))
		// The support button and the support email text share one listener, so either one opens
		// the email or copies the address.
		val supportClickListener = DialogActionClickListener(dialog, 4, activity)
		menu.findViewById<MaterialButton>(R.id.menu_support_button).setOnClickListener(supportClickListener)
		menu.findViewById<TextView>(R.id.menu_support_email).setOnClickListener(supportClickListener)
		dialog.show()
		dialog.window?.let { window ->
		window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
		val layoutParams = window.attributes
		layoutParams.dimAmount = 0.42f
		window.attributes = layoutParams
		val referenceWidth = activity.resources.displayMetrics.widthPixels
		val availableWidth = referenceWidth - activity.dp(32)
		// This uses the same sizing as the help dialog but is capped at dp(360), and a width below
		// 1 becomes 1.
		val targetWidth = Math.min(if (availableWidth < 1) 1 else availableWidth, activity.dp(360))
		window.setLayout(
			targetWidth,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		}
		}
		5 -> {
		activity.scheduleAccessControlsScroll()
		}
		6 -> {
		val code = activity.accessCodeInput.text.toString()
		activity.activateShortCode(code)
		}
		7 -> {
		// Setting the flag and disabling the button before the launch means later taps do nothing
		// while the link flow runs. Linking also requires a saved active subscription.
		if (!activity.deviceLinkInProgress && activity.hasPersistedActiveSubscription()) {
			activity.deviceLinkInProgress = true
			activity.linkComputerButton.isEnabled = false
			activity.linkComputerButton.text = activity.getString(R.string.black_vpn_link_creating)
			activity.lifecycleScope.launch {
				activity.createComputerLinkFlow()
			}
		}
		}
		8 -> {
		activity.showLocalSitesInfo()
		}
		else -> {
		// activeLinkCode is null once the link dialog has been dismissed, so a tap then does
		// nothing.
		val code = activity.activeLinkCode
		if (code != null) {
			val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			clipboard.setPrimaryClip(
				ClipData.newPlainText(activity.getString(R.string.black_vpn_link_code), code)
			)
			Toast.makeText(activity, R.string.black_vpn_link_copied, Toast.LENGTH_SHORT).show()
		}
		}
	}
}
}
