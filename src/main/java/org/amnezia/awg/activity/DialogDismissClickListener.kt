package org.amnezia.awg.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

class DialogDismissClickListener(
	private val dialog: AlertDialog,
	private val kind: Int
) : View.OnClickListener {
	override fun onClick(view: View) {
		// Both branches dismiss, so kind does not change behavior.
		when (kind) {
		0 -> {
		dialog.dismiss()
		}
		else -> {
		dialog.dismiss()
		}
	}
}
}
