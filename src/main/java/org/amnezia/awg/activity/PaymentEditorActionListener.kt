package org.amnezia.awg.activity

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton

class PaymentEditorActionListener(
	private val emailInput: EditText,
	private val activity: FasterActivity,
	private val errorText: TextView,
	private val payButton: MaterialButton,
	private val dialog: AlertDialog
) : TextView.OnEditorActionListener {
	/**
	 * The TextView passed by the IME is ignored. The constructor's errorText goes to createPayment.
	 * Actions other than Done return false for default handling.
	 */
	override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		createPayment(emailInput, activity, errorText, payButton, dialog)
		return true
		}
		return false
	}
}
