/*
 * Binds one string key into the text view of a card-shaped list item, and rebinds only on the
 * first pass or after the key changes. setVariable stores the key and sets a dirty bit, then
 * requestRebind schedules executeBindings. executeBindings takes and clears the dirty bits under
 * the lock before it pushes the text.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

public final class TvFileListItemBindingImpl extends TvFileListItemBinding {
    /**
     * Bits for pending updates: 2 means the key changed and 4 means the initial bind. Starting at
     * -1 keeps every bit set until the constructor narrows it to 4.
     */
    public long mDirtyFlags = -1;
    @NonNull
    public final com.google.android.material.textview.MaterialTextView mboundView1;

    public TvFileListItemBindingImpl(@Nullable View root) {
        super(0, root, null);
        Object[] bindings = ViewDataBinding.mapBindings(root, 2, null);
        ((MaterialCardView) bindings[0]).setTag(null);
        this.mboundView1 = (MaterialTextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        synchronized (this) {
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    @Override
    public void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String key = this.mKey;
        // Mask 6 covers both bits, so the first pass (flags 4) and any later key change (flags 2)
        // both set the text, even when the key is null.
        if ((dirtyFlags & 6) != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, key);
        }
    }


    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        // Variable 22 is accepted but has no effect here; only 26 carries data for this layout.
        if (22 == variableId) {
            return true;
        } else if (26 != variableId) {
            return false;
        } else {
            this.mKey = (String) value;
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            notifyPropertyChanged(26);
            requestRebind();
            return true;
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, Object object) {
        return false;
    }
}
