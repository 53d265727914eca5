/*
 * Passes a tap on the pay button to createPayment along with the email input, error text, button
 * and dialog it holds. PaymentEditorActionListener makes the same call on the keyboard's Done
 * action.
 */
package org.amnezia.awg.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton

class PaymentClickListener(
	private val emailInput: EditText,
	private val activity: FasterActivity,
	private val errorText: TextView,
	private val payButton: MaterialButton,
	private val dialog: AlertDialog
) : View.OnClickListener {
	override fun onClick(view: View) {
		createPayment(emailInput, activity, errorText, payButton, dialog)
	}
}
