/*
 * Pads a view below the system bars and above the taller of the navigation bar or keyboard, with
 * fixed extra spacing on each side. While the keyboard is visible and the access-code field has
 * focus, it posts FasterActivityRunnable with argument 1.
 */
package org.amnezia.awg.activity

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

internal class FasterActivityInsetsListener(
  private val host: FasterActivity,
  private val topSpacing: Int,
  private val bottomSpacing: Int
) : OnApplyWindowInsetsListener {
  override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
    val topInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top
    // Bottom padding follows whichever is taller: the system bars or the keyboard.
    val bottomInset = maxOf(
      windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom,
      windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
    // Side padding is kept. For example, a 24 px status bar with topSpacing 16 gives 40 px top
    // padding.
    view.setPadding(view.paddingLeft, topInset + topSpacing,
      view.paddingRight, bottomInset + bottomSpacing)
    if (windowInsets.isVisible(WindowInsetsCompat.Type.ime()) &&
        host.accessCodeInput.hasFocus()) {
      view.post(FasterActivityRunnable(host, 1))
    }
    // The insets are returned unconsumed, so child views still receive them.
    return windowInsets
  }
}
