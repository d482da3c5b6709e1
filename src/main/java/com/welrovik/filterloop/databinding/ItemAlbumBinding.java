/*
 * Binding for one album list item that only maps its cover image and name view into final fields;
 * with no variables its dirty flag just records whether the initial rebind is still due, and bind
 * accepts only a root tagged with this layout's key.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovik.basecomponents.views.SquareImageView;

import com.welrovik.filterloop.R;

/**
 * Binding for item_album: an album cover and its name; no variables.
 */
public class ItemAlbumBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slots 1 and 2 follow the root at slot 0, hence the 3 passed to mapBindings.
        sViewsWithIds.put(R.id.image, 1);
        sViewsWithIds.put(R.id.name, 2);
    }

    @NonNull
    public final SquareImageView image;

    @NonNull
    public final TextView name;

    /**
     * Starts at -1 so hasPendingBindings is true before invalidateAll runs; afterwards only bit
     * 0x1 is used.
     */
    private long mDirtyFlags = -1;

    @NonNull
    private final LinearLayout mboundView0;

    public ItemAlbumBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // No observed fields, which is why onFieldChange returns false.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.image = (SquareImageView) bindings[1];
        this.name = (TextView) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        // The root's tag is reset once mapBindings no longer needs it, then setRootTag records
        // this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are taken and cleared under the lock so a concurrent invalidateAll is either seen
        // here or kept for the next pass; no views need updating.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ItemAlbumBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/item_album_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemAlbumBinding(bindingComponent, view);
    }
}
