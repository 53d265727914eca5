/*
 * Keeps a tunnel row in step with its tunnel and two flags: the name text, the card's up and
 * deleting states, and whether the transfer text or the delete hint is shown. setVariable
 * registers each observable in a slot (0 item, 1 focus, 2 deleting), so onFieldChange can map
 * later property changes back to dirty bits. executeBindings snapshots and clears those bits under
 * the lock, derives values only for the masks that are set, then writes just the affected views.
 */
package org.amnezia.awg.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textview.MaterialTextView;

import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.model.ObservableTunnel;
import org.amnezia.awg.widget.TvCardView;

public final class TvTunnelListItemBindingImpl extends TvTunnelListItemBinding {

    /**
     * Dirty bits: 1 is item replaced or wholly changed, 2 is focus, 4 is deleting, 16 and 32 are
     * single item fields, 64 is the initial bind. Higher bits are only ever set on the local copy
     * inside executeBindings.
     */
    public long mDirtyFlags = -1;
    @NonNull
    public final TvCardView mboundView0;

    public TvTunnelListItemBindingImpl(@Nullable View root) {
        this(root, ViewDataBinding.mapBindings(root, 4, null));
    }

    private TvTunnelListItemBindingImpl(View root, Object[] bindings) {
        super(root,
                (MaterialTextView) bindings[3],
                (MaterialTextView) bindings[1],
                (MaterialTextView) bindings[2]);
        this.mboundView0 = (TvCardView) bindings[0];
        this.mboundView0.setTag(null);
        this.tunnelDelete.setTag(null);
        this.tunnelName.setTag(null);
        this.tunnelTransfer.setTag(null);
        setRootTag(root);
        synchronized (this) {
            // Setting only bit 64 makes the first executeBindings run every branch, because each
            // mask includes 64.
            this.mDirtyFlags = 64;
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
        ObservableTunnel item = this.mItem;
        ObservableBoolean isFocused = this.mIsFocused;
        ObservableBoolean isDeleting = this.mIsDeleting;
        int transferVis;
        int deleteVis = 0;
        boolean up;
        String name = null;
        // Mask 113 is the union of the name mask 97 and the state mask 81, so neither value is
        // computed when only the focus or deleting flags changed.
        if ((dirtyFlags & 113) != 0) {
            if ((dirtyFlags & 97) != 0 && item != null) {
                name = item.getName();
            }
            if ((dirtyFlags & 81) != 0) {
                // A null item yields null, which is not UP, so the card is shown as down.
                up = (item != null ? item.getState() : null) == Tunnel.State.UP;
            } else {
                up = false;
            }
        } else {
            up = false;
        }

        boolean isCurrentlyDeleting = false;
        // Mask 70 covers focus, deleting and the first pass; a null isDeleting counts as not
        // deleting.
        if ((dirtyFlags & 70) != 0) {
            if (isDeleting != null) {
                isCurrentlyDeleting = isDeleting.get();
            }
            // the focus state is only read while deleting
            if (isCurrentlyDeleting) {
                dirtyFlags |= 256;
            } else {
                dirtyFlags |= 128;
            }
            if ((dirtyFlags & 68) != 0) {
                dirtyFlags |= isCurrentlyDeleting ? 1024 : 512;
            }
            // Example: when bit 4 is set and deleting is true, the transfer text becomes GONE. If
            // only focus changed (bit 2), mask 68 is clear, so transferVis comes out VISIBLE but
            // is never applied.
            transferVis = (dirtyFlags & 68) != 0 && isCurrentlyDeleting ? View.GONE : View.VISIBLE;
        } else {
            transferVis = 0;
        }
        boolean focused = false;
        // Bit 256 is set only while deleting, so the focus flag is not read in normal mode.
        if ((dirtyFlags & 256) != 0 && isFocused != null) {
            focused = isFocused.get();
        }

        // the delete hint is visible only on a focused card in delete mode
        if ((dirtyFlags & 70) != 0) {
            if (!isCurrentlyDeleting) {
                focused = false;
            }
            dirtyFlags |= focused ? 4096 : 2048;
            // Example: deleting true and focused true leaves deleteVis at 0 (VISIBLE); any other
            // combination hides the hint.
            if (!focused) {
                deleteVis = View.GONE;
            }
        }

        if ((dirtyFlags & 68) != 0) {
            // refreshDrawableState follows each card setter so the view recomputes its drawable
            // state from the new flag.
            this.mboundView0.setDeleting(isCurrentlyDeleting);
            this.mboundView0.refreshDrawableState();
            this.tunnelTransfer.setVisibility(transferVis);
        }

        if ((dirtyFlags & 81) != 0) {
            this.mboundView0.setUp(up);
            this.mboundView0.refreshDrawableState();
        }

        if ((dirtyFlags & 70) != 0) {
            this.tunnelDelete.setVisibility(deleteVis);
        }

        if ((dirtyFlags & 97) != 0) {
            TextViewBindingAdapter.setText(this.tunnelName, name);
        }
    }

    @Override
    public boolean onFieldChange(int localFieldId, int fieldId, Object obj) {
        // Slot numbers match the updateRegistration calls in setVariable: 0 item, 1 focus, 2
        // deleting.
        if (localFieldId == 0) {
            return onChangeItem((ObservableTunnel) obj, fieldId);
        }
        if (localFieldId == 1) {
            return onChangeIsFocused((ObservableBoolean) obj, fieldId);
        }
        if (localFieldId == 2) {
            return onChangeIsDeleting((ObservableBoolean) obj, fieldId);
        }
        return false;
    }

    private boolean onChangeItem(ObservableTunnel observer, int fieldId) {
        boolean success = true;
        // Field id 0 is handled as a whole-object change and sets bit 1, which redoes both name
        // and state. Field 44 sets bit 16 (state mask only) and field 30 sets bit 32 (name mask
        // only). Other ids return false, so no rebind follows.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            return success;
        } else if (fieldId == 44) {
            synchronized (this) {
                this.mDirtyFlags |= 16;
            }
            return success;
        } else if (fieldId != 30) {
            return false;
        } else {
            synchronized (this) {
                this.mDirtyFlags |= 32;
            }
            return success;
        }
    }

    private boolean onChangeIsFocused(ObservableBoolean observer, int fieldId) {
        // Only field id 0 marks the focus bit; any other id is ignored.
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeIsDeleting(ObservableBoolean observer, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object value) {
        boolean success = true;
        if (22 == variableId) {
            ObservableTunnel item = (ObservableTunnel) value;
            // updateRegistration moves the slot 0 listener from the old tunnel to the new one, so
            // changes to a replaced tunnel stop dirtying this row.
            updateRegistration(0, item);
            this.mItem = item;
            synchronized (this) {
                this.mDirtyFlags |= 1;
            }
            notifyPropertyChanged(22);
            requestRebind();
            return success;
        } else if (21 == variableId) {
            ObservableBoolean isFocused = (ObservableBoolean) value;
            updateRegistration(1, isFocused);
            this.mIsFocused = isFocused;
            synchronized (this) {
                this.mDirtyFlags |= 2;
            }
            notifyPropertyChanged(21);
            requestRebind();
            return success;
        } else if (20 == variableId) {
            ObservableBoolean isDeleting = (ObservableBoolean) value;
            updateRegistration(2, isDeleting);
            this.mIsDeleting = isDeleting;
            synchronized (this) {
                this.mDirtyFlags |= 4;
            }
            notifyPropertyChanged(20);
            requestRebind();
            return success;
        } else if (26 != variableId) {
            return false;
        } else {
            return success;
        }
    }
}
