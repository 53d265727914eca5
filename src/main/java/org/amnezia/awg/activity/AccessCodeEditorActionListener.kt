/*
 * Submits the access code when the keyboard's Done action fires, passing the input's current text
 * to activateShortCode. Any other action returns false so the default handling runs.
 */
package org.amnezia.awg.activity

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class AccessCodeEditorActionListener(
	private val activity: FasterActivity
) : TextView.OnEditorActionListener {
	override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
		val code = activity.accessCodeInput.text.toString()
		activity.activateShortCode(code)
		return true
		}
		return false
	}
}
