/*
 * When the link dialog closes, this stops its countdown and clears the stored dialog, code, expiry
 * time, countdown view and copy button.
 */
package org.amnezia.awg.activity

import android.content.DialogInterface

class FasterActivityDismissListener(
	private val activity: FasterActivity
) : DialogInterface.OnDismissListener {
	override fun onDismiss(dialog: DialogInterface) {
		activity.stopLinkCountdown()
		activity.activeLinkDialog = null
		activity.activeLinkCode = null
		activity.activeLinkExpiresAtMillis = 0L
		activity.activeLinkCountdown = null
		activity.activeLinkCopyButton = null
	}
}
