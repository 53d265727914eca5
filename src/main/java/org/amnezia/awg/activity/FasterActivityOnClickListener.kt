/*
 * With enabled true, a click flips the local-sites switch, or does nothing while that switch is
 * disabled. With enabled false, it shows local-sites info.
 */
package org.amnezia.awg.activity

import android.view.View

internal class FasterActivityOnClickListener(
  private val host: FasterActivity,
  private val enabled: Boolean
) : View.OnClickListener {
  override fun onClick(view: View?) {
    if (enabled) {
      val sw = host.localSitesSwitch
      if (sw.isEnabled) {
        sw.isChecked = !sw.isChecked
        return
      }
    }
    if (!enabled) host.showLocalSitesInfo()
  }
}
