/*
 * Declares the views and bound variables of a tunnel list row. There are three text views, for the
 * name, the transfer figure and the delete hint, plus the tunnel and two observable booleans that
 * drive how the row looks.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textview.MaterialTextView;

import org.amnezia.awg.model.ObservableTunnel;

public abstract class TvTunnelListItemBinding extends ViewDataBinding {
    @NonNull
    public final com.google.android.material.textview.MaterialTextView tunnelDelete;

    @NonNull
    public final com.google.android.material.textview.MaterialTextView tunnelName;

    @NonNull
    public final com.google.android.material.textview.MaterialTextView tunnelTransfer;

    /**
     * Only stores the views; the implementation passes them in from its mapped bindings array.
     */
    public TvTunnelListItemBinding(View view, MaterialTextView tunnelDelete, MaterialTextView tunnelName, MaterialTextView tunnelTransfer) {
        super(3, view, null);
        this.tunnelDelete = tunnelDelete;
        this.tunnelName = tunnelName;
        this.tunnelTransfer = tunnelTransfer;
    }

    /**
     * The implementation reads these fields when it rebinds. Assigning them directly skips the
     * listener registration and dirty bits that setVariable performs.
     */
    public ObservableTunnel mItem;

    public ObservableBoolean mIsFocused;

    public ObservableBoolean mIsDeleting;
}
