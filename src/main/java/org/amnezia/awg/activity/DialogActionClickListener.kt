/*
 * Routes taps on dialog buttons to the next screen or action, chosen by the kind set at
 * construction. Each numbered case first dismisses its dialog, then opens the access block, the
 * subscription dialog, a help dialog or a support email. The default case opens the add-tunnels
 * sheet once and registers a listener for its result.
 */
package org.amnezia.awg.activity

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.math.min

import app.faster.vpn1.R

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.amnezia.awg.fragment.AddTunnelsSheet
import org.amnezia.awg.fragment.TunnelListFragment
import org.amnezia.awg.fragment.TunnelListFragmentResultListener

// Cases 0-4 act on a menu dialog and FasterActivity; the last one on TunnelListFragment and its sheet.
class DialogActionClickListener(
	private val dialogOrFragment: Any,
	private val kind: Int,
	private val activityOrSheet: Any
) : View.OnClickListener {
	/**
	 * Each branch casts its arguments to its own types. A kind paired with the wrong objects
	 * throws ClassCastException.
	 */
	override fun onClick(view: View) {
		when (kind) {
		// Kind 0 and kind 2 run the same steps.
		0 -> {
		val dialog = dialogOrFragment as AlertDialog
		val currentActivity = activityOrSheet as FasterActivity
		dialog.dismiss()
		currentActivity.showAccessBlock()
		}
		1 -> {
		val dialog = dialogOrFragment as AlertDialog
		val currentActivity = activityOrSheet as FasterActivity
		dialog.dismiss()
		currentActivity.showSubscriptionDialog()
		}
		2 -> {
		val dialog = dialogOrFragment as AlertDialog
		val currentActivity = activityOrSheet as FasterActivity
		dialog.dismiss()
		currentActivity.showAccessBlock()
		}
		3 -> {
		val dialog = dialogOrFragment as AlertDialog
		val currentActivity = activityOrSheet as FasterActivity
		dialog.dismiss()
		val content = currentActivity.layoutInflater.inflate(R.layout.dialog_help, null)
		val helpDialog = MaterialAlertDialogBuilder(currentActivity).setView(content).create()
		// The close button only dismisses the help dialog.
		content.findViewById<MaterialButton>(R.id.help_close_button).setOnClickListener(DialogDismissClickListener(helpDialog, 1))
		helpDialog.show()
		// Styling runs after show(). If the dialog has no window, the let block is skipped and the
		// dialog keeps its default look.
		helpDialog.window?.let { window ->
			window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
			val layoutParams = window.attributes
			layoutParams.dimAmount = 0.42f
			window.attributes = layoutParams
			val referenceWidth = currentActivity.resources.displayMetrics.widthPixels
			val availableWidth = referenceWidth - currentActivity.dp(32)
			// Clamping to at least 1 keeps setLayout from getting zero or a negative width, which
			// would clash with MATCH_PARENT (-1) or WRAP_CONTENT (-2). With widthPixels 1080,
			// dp(32) returning 84 and dp(390) returning 1024, the width is min(996, 1024) = 996.
			val targetWidth = min(if (availableWidth < 1) 1 else availableWidth, currentActivity.dp(390))
			window.setLayout(
				targetWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT
			)
		}
		}
		4 -> {
		val dialog = dialogOrFragment as AlertDialog
		val currentContext: Context = activityOrSheet as FasterActivity
		dialog.dismiss()
		val supportEmail = currentContext.getString(R.string.black_vpn_support_email)
		val recipients = arrayOf(supportEmail)
		// The version name, the Android release with its API level, and the device model fill the
		// three format arguments of the support body string.
		val versionName = "0.8.29"
		val androidVersion = "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
		// trim() drops the space left at the edge when MANUFACTURER or MODEL is empty.
		val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
		val intent = Intent(Intent.ACTION_SENDTO).apply {
			// ACTION_SENDTO with a mailto: URI matches email handlers, and the address is also put
			// in EXTRA_EMAIL.
			data = Uri.parse("mailto:$supportEmail")
			putExtra(Intent.EXTRA_EMAIL, recipients)
			putExtra(Intent.EXTRA_SUBJECT, currentContext.getString(R.string.black_vpn_support_subject))
			putExtra(
				Intent.EXTRA_TEXT,
				currentContext.getString(
					R.string.black_vpn_support_body,
					versionName,
					androidVersion,
					deviceModel
				)
			)
		}
		try {
			currentContext.startActivity(intent)
		} catch (e: ActivityNotFoundException) {
			// No mail app: copy the support address instead
			val clipboard = currentContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
			clipboard.setPrimaryClip(
				ClipData.newPlainText(currentContext.getString(R.string.black_vpn_menu_support), supportEmail)
			)
			Toast.makeText(currentContext, R.string.black_vpn_support_email_copied, Toast.LENGTH_LONG).show()
		}
		}
		else -> {
		val fragment = dialogOrFragment as TunnelListFragment
		val sheet = activityOrSheet as AddTunnelsSheet
		// The tag check stops repeated taps from stacking sheets. showNow commits at once, so a
		// second tap already finds the tag.
		if (fragment.childFragmentManager.findFragmentByTag("BOTTOM_SHEET") == null) {
			// The listener is registered before the sheet shows and is bound to the fragment's
			// view lifecycle.
			fragment.childFragmentManager.setFragmentResultListener(
				"request_new_tunnel",
				fragment.viewLifecycleOwner,
				TunnelListFragmentResultListener(fragment, 2)
			)
			sheet.showNow(fragment.childFragmentManager, "BOTTOM_SHEET")
		}
		}
	}
}
}
