/*
 * Binds the activity_subscription_v_2 layout. A ViewFlipper in it holds two included button
 * layouts, and each include gets its own child binding. Alongside those, fields hold close,
 * restore and privacy controls, two progress bars and a list. The constructor maps the tree once
 * and registers both child bindings as contained in this one. After that, invalidateAll,
 * hasPendingBindings, setLifecycleOwner and executeBindings each pass their work on to both
 * children as well as acting on this binding. mDirtyFlags holds three bits: 0x1 and 0x2 mark
 * changes in the type2 and type1 children, and 0x4 marks a full rebind.
 */
package com.welrovik.filterloop.databinding;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import com.welrovik.filterloop.R;

public class ActivitySubscriptionV2Binding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;

    private static final SparseIntArray sViewsWithIds;

    static {
        // Sizes the array at 12 slots: the root at 0, the flipper at 1, the two included bindings
        // at 2 and 3, and the id-mapped views at 4 to 11.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        // Declares that the view in slot 1 holds two includes. mapBindings creates a binding for
        // each from its layout id and stores it in slot 2 or 3, in the same order as the names.
        sIncludes.setIncludes(1, 
            new String[] {"view_subs_buttons_type_1", "view_subs_buttons_type_2"},
            new int[] {2, 3},
            new int[] { com.welrovik.filterloop.R.layout.view_subs_buttons_type_1, com.welrovik.filterloop.R.layout.view_subs_buttons_type_2});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.close, 4);
        sViewsWithIds.put(R.id.restore, 5);
        sViewsWithIds.put(R.id.privacy, 6);
        sViewsWithIds.put(R.id.sub_buttons_root, 7);
        sViewsWithIds.put(R.id.buttons_progress, 8);
        sViewsWithIds.put(R.id.list, 9);
        sViewsWithIds.put(R.id.view2, 10);
        sViewsWithIds.put(R.id.progress, 11);
    }

    @NonNull
    public final ProgressBar buttonsProgress;

    @NonNull
    public final AppCompatImageView close;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final ViewFlipper offersFlipper;

    @NonNull
    public final AppCompatTextView privacy;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final AppCompatTextView restore;

    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final FrameLayout subButtonsRoot;

    @Nullable
    public final ViewSubsButtonsType1Binding subsButtonsType1;

    @Nullable
    public final ViewSubsButtonsType2Binding subsButtonsType2;

    @NonNull
    public final View view2;
    private long mDirtyFlags = -1;

    public ActivitySubscriptionV2Binding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The 2 reserves two observed-field slots. onFieldChange treats slot 0 as the type2
        // binding and slot 1 as the type1 binding.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.buttonsProgress = (ProgressBar) bindings[8];
        this.close = (AppCompatImageView) bindings[4];
        this.list = (RecyclerView) bindings[9];
        this.offersFlipper = (ViewFlipper) bindings[1];
        // The flipper needs a slot of its own because the includes are found inside it; its marker
        // tag is cleared once it has been mapped.
        this.offersFlipper.setTag(null);
        this.privacy = (AppCompatTextView) bindings[6];
        this.progress = (ProgressBar) bindings[11];
        this.restore = (AppCompatTextView) bindings[5];
        this.root = (ConstraintLayout) bindings[0];
        this.root.setTag(null);
        this.subButtonsRoot = (FrameLayout) bindings[7];
        this.subsButtonsType1 = (ViewSubsButtonsType1Binding) bindings[2];
        // Making the child a contained binding sends its rebind requests on to this binding, so
        // its updates happen within this binding's passes.
        setContainedBinding(this.subsButtonsType1);
        this.subsButtonsType2 = (ViewSubsButtonsType2Binding) bindings[3];
        setContainedBinding(this.subsButtonsType2);
        this.view2 = (View) bindings[10];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assignment replaces any 0x1 or 0x2 bits already set. For example, flags of 0x3
            // become 0x4.
            mDirtyFlags = 0x4L;
        }
        // Both children are invalidated before requestRebind. Because they forward their rebind
        // requests here, the whole tree is refreshed in one scheduled pass.
        subsButtonsType1.invalidateAll();
        subsButtonsType2.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work when a child has any, even after this binding's own flags are
        // cleared.
        if (subsButtonsType1.hasPendingBindings()) {
            return true;
        }
        if (subsButtonsType2.hasPendingBindings()) {
            return true;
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
        // Any localFieldId other than 0 or 1 returns false and leaves the flags unchanged.
        switch (localFieldId) {
            case 0 :
                return onChangeSubsButtonsType2((ViewSubsButtonsType2Binding) object, fieldId);
            case 1 :
                return onChangeSubsButtonsType1((ViewSubsButtonsType1Binding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeSubsButtonsType2(ViewSubsButtonsType2Binding SubsButtonsType2, int fieldId) {
        // Only fieldId 0 is treated as a change. For example, after invalidateAll the flags are
        // 0x4, a type2 change makes them 0x5, and a later type1 change makes them 0x7.
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSubsButtonsType1(ViewSubsButtonsType1Binding SubsButtonsType1, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    // ORs in 0x2 so the bits already set for type2 or a full rebind are kept.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passing the same owner to both children makes them follow this binding's lifecycle.
        subsButtonsType1.setLifecycleOwner(lifecycleOwner);
        subsButtonsType2.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            // Clearing under the lock means a change flagged while the children run below sets
            // bits that survive for the next pass.
            mDirtyFlags = 0;
        }
        // Runs each child's pending bindings within this pass, type1 first and then type2.
        executeBindingsOn(subsButtonsType1);
        executeBindingsOn(subsButtonsType2);
    }

    @NonNull
    public static ActivitySubscriptionV2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySubscriptionV2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates activity_subscription_v_2, attaching the view to root only when
        // attachToRoot is true, and returns the binding with both includes already bound.
        return (ActivitySubscriptionV2Binding)DataBindingUtil.<ActivitySubscriptionV2Binding>inflate(inflater, com.welrovik.filterloop.R.layout.activity_subscription_v_2, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivitySubscriptionV2Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySubscriptionV2Binding inflate(@NonNull LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // The view is inflated with no parent, so it is detached and its root layout parameters
        // from the XML are not applied.
        return bind(inflater.inflate(com.welrovik.filterloop.R.layout.activity_subscription_v_2, null, false), bindingComponent);
    }

    @NonNull
    public static ActivitySubscriptionV2Binding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivitySubscriptionV2Binding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The inflated root carries this marker. A view from any other layout, or an untagged
        // view, throws, and the message shows the tag that was found.
        if (!"layout/activity_subscription_v_2_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivitySubscriptionV2Binding(bindingComponent, view);
    }
}
