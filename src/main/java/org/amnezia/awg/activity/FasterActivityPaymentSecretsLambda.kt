/*
 * Builds one of two preference stores for the activity, chosen by kind. Kind 0 yields a
 * SecurePreferenceStore; any other value yields the private faster_activation shared preferences.
 */
package org.amnezia.awg.activity

import android.content.Context

import org.amnezia.awg.activation.SecurePreferenceStore

class FasterActivityPaymentSecretsLambda(private val activity: FasterActivity, private val kind: Int) : () -> Any {
    override fun invoke(): Any {
        return when (this.kind) {
            0 -> SecurePreferenceStore(this.activity)
            else -> this.activity.getSharedPreferences("faster_activation", Context.MODE_PRIVATE)
        }
    }
}
