/*
 * Whenever the watched view gains focus, asks the host to schedule an access-controls scroll.
 */
package org.amnezia.awg.activity

import android.view.View

internal class FasterActivityFocusListener(private val host: FasterActivity) : View.OnFocusChangeListener {
  override fun onFocusChange(view: View?, hasFocus: Boolean) {
    if (hasFocus) host.scheduleAccessControlsScroll()
  }
}
