/*
 * Binds the activity_preview layout to typed fields for its back and apply buttons, ad banner,
 * remove-ads text, crop preview image and list. Every inflate overload and bind ends in the
 * constructor. The constructor walks the view tree once through mapBindings and then fills the
 * final fields from the returned array. The only mutable state is mDirtyFlags, which invalidateAll
 * sets, hasPendingBindings reads and executeBindings clears, each under the instance lock.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.welrovik.filterloop.R;
import com.welrovik.ultralabtools.views.CropImageView;

public class ActivityPreviewBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps each view id to its slot in the array that mapBindings returns. Slot 0 is kept for the
     * layout root, so the ids start at 1 and the array needs 7 slots.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.navigation_back, 1);
        sViewsWithIds.put(R.id.navigation_apply, 2);
        sViewsWithIds.put(R.id.banner, 3);
        sViewsWithIds.put(R.id.previewImage, 4);
        sViewsWithIds.put(R.id.list, 5);
        sViewsWithIds.put(R.id.remove_ads, 6);
    }

    @NonNull
    public final AdView banner;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final AppCompatImageView navigationApply;

    @NonNull
    public final AppCompatImageView navigationBack;

    @NonNull
    public final CropImageView previewImage;
    /**
     * Starts with every bit set, so the binding counts as pending from the start; the constructor
     * then narrows it to 0x1 through invalidateAll.
     */
    private long mDirtyFlags = -1;

    @NonNull
    public final LinearLayout previewRoot;

    @NonNull
    public final AppCompatTextView removeAds;

    public ActivityPreviewBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The count 7 must be the highest slot index plus one. A view whose id has no entry in
        // sViewsWithIds is not stored in any slot.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);
        this.banner = (AdView) bindings[3];
        this.list = (RecyclerView) bindings[5];
        this.navigationApply = (AppCompatImageView) bindings[2];
        this.navigationBack = (AppCompatImageView) bindings[1];
        this.previewImage = (CropImageView) bindings[4];
        this.previewRoot = (LinearLayout) bindings[0];
        // Clears the layout marker tag that bind checked, now that the root has been mapped.
        this.previewRoot.setTag(null);
        this.removeAds = (AppCompatTextView) bindings[6];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        // requestRebind schedules executeBindings instead of running it here, so several
        // invalidations before the next frame lead to one pass.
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
        // Stores nothing and returns true for any id and value.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The super call registers 0 observed fields, so this always reports no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Taking and clearing the flags under the lock makes hasPendingBindings report false
            // after this pass, until the next invalidateAll.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates activity_preview and returns the binding it creates for that
        // layout, adding the view to root only when attachToRoot is true.
        return (ActivityPreviewBinding)DataBindingUtil.<ActivityPreviewBinding>inflate(inflater, com.welrovik.filterloop.R.layout.activity_preview, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // Inflates with no parent, so the view comes back detached and the root's layout
        // parameters from the XML are not applied.
        return bind(inflater.inflate(com.welrovik.filterloop.R.layout.activity_preview, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityPreviewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityPreviewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The marker is expected on the root of activity_preview. A view from another layout, or
        // one with no tag, fails here, and the message shows the tag actually found, for example
        // "null".
        if (!"layout/activity_preview_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityPreviewBinding(bindingComponent, view);
    }
}
