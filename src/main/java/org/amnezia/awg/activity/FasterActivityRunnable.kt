/*
 * Runs deferred focus and scroll steps on FasterActivity's main screen, chosen by kind.
 */
package org.amnezia.awg.activity

class FasterActivityRunnable(
	private val activity: FasterActivity,
	private val kind: Int
) : Runnable {
	override fun run() {
		when (kind) {
		0 -> {
		activity.accessCodeInput.clearFocus()
		activity.mainScreen.requestFocus()
		}
		1 -> {
		activity.scrollAccessCodeIntoView()
		}
		2 -> {
		activity.mainScreen.smoothScrollTo(0, 0)
		}
		3 -> {
		// The target is dp(12) above the access section's top, never below 0. With top 20 and
		// dp(12) returning 36, it scrolls to 0.
		activity.mainScreen.smoothScrollTo(0, maxOf(0, activity.accessSection.top - activity.dp(12)))
		}
		else -> {
		activity.scrollAccessCodeIntoView()
		}
	}
}
}
