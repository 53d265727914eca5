package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * A switch whose user-requested changes go to [listener] instead of changing the state. The owner
 * applies the outcome with setCheckedInternal. Without a listener it behaves as a plain switch.
 */
class ToggleSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwitchMaterial(context, attrs) {
    var listener: Listener? = null

    init {
        // The owner sets the state from its stored value, so a restored state must not reach the
        // listener as a request.
        isSaveEnabled = false
    }

    override fun setChecked(checked: Boolean) {
        listener?.onCheckedChangeRequested(checked) ?: super.setChecked(checked)
    }

    fun setCheckedInternal(checked: Boolean) {
        super.setChecked(checked)
    }

    fun interface Listener {
        fun onCheckedChangeRequested(checked: Boolean)
    }

    interface OnBeforeCheckedChangeListener
}
