package org.amnezia.awg.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton

/**
 * Tap path for payment. Done in the field goes to the same createPayment call through
 * PaymentEditorActionListener.
 */
class PaymentClickListener(
	private val text: EditText,
	private val activity: FasterActivity,
	private val textView: TextView,
	private val button: MaterialButton,
	private val dialog: AlertDialog
) : View.OnClickListener {
	override fun onClick(view: View) {
		createPayment(text, activity, textView, button, dialog)
	}
}
