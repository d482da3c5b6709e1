/*
 * Binding for the album screen layout with no variables or expressions: the constructor finds the
 * four views with ids once through mapBindings and exposes them as final fields, and the
 * dirty-flag methods only track whether the initial rebind has run. bind is the checked entry
 * point that refuses views whose tag isn't this layout's.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;

import com.welrovik.filterloop.R;

/**
 * Binding for activity_album: the album screen's toolbar, remove-ads label, grid and camera
 * button; no variables.
 */
public class ActivityAlbumBinding extends ViewDataBinding {

    /**
     * Null because the layout includes no other binding layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The number is the view's slot in the array mapBindings returns; slot 0 is the root, so
        // these run 1 to 4 and the array needs 5 entries.
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.remove_ads, 2);
        sViewsWithIds.put(R.id.list, 3);
        sViewsWithIds.put(R.id.camera, 4);
    }

    @NonNull
    public final FloatingActionButton camera;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final AppCompatTextView removeAds;

    @NonNull
    public final Toolbar toolbar;

    /**
     * -1 has every bit set until invalidateAll narrows it to 0x1, the only flag this binding uses.
     */
    private long mDirtyFlags = -1;

    @NonNull
    private final CoordinatorLayout mboundView0;

    public ActivityAlbumBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 0 observed local fields, matching onFieldChange having nothing to watch.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.camera = (FloatingActionButton) bindings[4];
        this.list = (RecyclerView) bindings[3];
        this.removeAds = (AppCompatTextView) bindings[2];
        this.toolbar = (Toolbar) bindings[1];
        this.mboundView0 = (CoordinatorLayout) bindings[0];
        // The tag on the view in slot 0 is cleared only after mapBindings has read it.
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
        // There are no variables; any id is accepted and nothing is stored.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing under the lock lets hasPendingBindings report false once this
            // runs; there are no expressions to apply.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityAlbumBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        if (!"layout/activity_album_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityAlbumBinding(bindingComponent, view);
    }
}
