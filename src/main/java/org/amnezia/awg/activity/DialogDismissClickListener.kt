package org.amnezia.awg.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

class DialogDismissClickListener(
	private val dialog: AlertDialog,
	private val classId: Int
) : View.OnClickListener {
	override fun onClick(view: View) {
		// Both branches dismiss, so classId does not change behavior.
		when (classId) {
		0 -> {
		dialog.dismiss()
		}
		else -> {
		dialog.dismiss()
		}
	}
}
}
