/*
 * Binds the curves_view layout, holding the public TabLayout and CurvesView fields and the root
 * LinearLayout. A caller gets an instance through an inflate overload or bind, and each leads to
 * the constructor, which maps the tree once. mDirtyFlags is the single piece of mutable state:
 * invalidateAll sets it, hasPendingBindings tests it and executeBindings clears it, always while
 * holding the lock.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welrovik.filterloop.R;
import com.welrovik.filterloop.ui.view.curves.CurvesView;

public class CurvesViewBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Puts the tab layout at slot 1 and the curves view at slot 2. Slot 0 is the root, so
     * mapBindings is called with a count of 3.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.rgb_tab, 1);
        sViewsWithIds.put(R.id.curves_view, 2);
    }

    @NonNull
    public final CurvesView curvesView;
    /**
     * Begins with every bit set, then invalidateAll in the constructor narrows it to 0x1.
     */
    private long mDirtyFlags = -1;

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    public final TabLayout rgbTab;

    public CurvesViewBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.curvesView = (CurvesView) bindings[2];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's layout marker tag, which bind relies on, once mapping is done.
        this.mboundView0.setTag(null);
        this.rgbTab = (TabLayout) bindings[1];
        setRootTag(root);
        // Leaves a pass pending, so hasPendingBindings is true until executeBindings runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // The assignment overwrites whatever bits were set, so the next pass is always a full
            // one.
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
        // Ignores both arguments and reports true for every id.
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero observed fields were registered in the super call, so this returns false every
        // time.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Swaps the flags for 0 under the lock, so a concurrent invalidateAll is either seen
            // in this pass or left pending for the next.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static CurvesViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CurvesViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates curves_view and creates the binding, adding the view to root
        // only when attachToRoot is true.
        return (CurvesViewBinding)DataBindingUtil.<CurvesViewBinding>inflate(inflater, com.welrovik.filterloop.R.layout.curves_view, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static CurvesViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CurvesViewBinding inflate(@NonNull LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // With no parent the view is returned detached, and the root's XML layout parameters are
        // dropped.
        return bind(inflater.inflate(com.welrovik.filterloop.R.layout.curves_view, null, false), bindingComponent);
    }

    @NonNull
    public static CurvesViewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CurvesViewBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Accepts only the curves_view root marker. Any other tag, or none, throws, with the tag
        // found shown in the message.
        if (!"layout/curves_view_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new CurvesViewBinding(bindingComponent, view);
    }
}
