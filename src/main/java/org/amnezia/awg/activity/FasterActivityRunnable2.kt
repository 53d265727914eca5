package org.amnezia.awg.activity

import android.view.View
import android.widget.EditText

/** Moves focus from the given input to the given view. */
internal class FasterActivityRunnable2(
  private val input: EditText,
  private val target: View
) : Runnable {
  /**
   * Focus is cleared before the request, so the input loses focus even if the target cannot take
   * it.
   */
  override fun run() {
    input.clearFocus()
    target.requestFocus()
  }
}
