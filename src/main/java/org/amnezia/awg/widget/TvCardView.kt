package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet

import app.faster.vpn1.R

import com.google.android.material.card.MaterialCardView

/**
 * A tunnel's card in the list. isUp and isDeleting show as the custom drawable states state_isUp
 * and state_isDeleting; the caller runs refreshDrawableState after setting either.
 */
class TvCardView(context: Context, attrs: AttributeSet?) : MaterialCardView(context, attrs) {
    var isUp = false
    var isDeleting = false

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 2)
        if (isUp) mergeDrawableStates(state, STATE_UP)
        if (isDeleting) mergeDrawableStates(state, STATE_DELETING)
        return state
    }

    private companion object {
        val STATE_UP = intArrayOf(R.attr.state_isUp)
        val STATE_DELETING = intArrayOf(R.attr.state_isDeleting)
    }
}
