package org.amnezia.awg.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class TvFileListItemBinding extends ViewDataBinding {
    public TvFileListItemBinding(int localFieldCount, View root, Object bindingComponent) {
        super(localFieldCount, root, bindingComponent);
    }

    /**
     * Set through setVariable with id 26; the card shows it as its text.
     */
    public String mKey;
}
