/*
 * Binding for the editor screen with no variables of its own but two included child bindings, the
 * textures controls and the curves panel. The constructor maps 21 slots: 0 for the root, 1 for the
 * FrameLayout holding the includes, 2 and 3 for the child bindings and 4 to 20 for plain views,
 * then registers both children. Invalidation, pending checks, the lifecycle owner and binding
 * execution are forwarded to both children, and a change reported by either child sets its own bit
 * in mDirtyFlags so this binding rebinds.
 */
package com.welrovik.filterloop.databinding;

import android.arch.lifecycle.LifecycleOwner;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.welrovik.filterloop.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Binding for activity_edit: the editor screen, with the textures controls and the curves panel
 * included inside filtersViewParent (slot 1) as child bindings.
 */
public class ActivityEditBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;

    private static final SparseIntArray sViewsWithIds;

    static {
        // 21 is the slot count, equal to the size passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(21);
        // The includes sit inside slot 1, filtersViewParent: view_textures_controls goes to slot 2
        // and curves_view to slot 3, each paired by position with its layout id.
        sIncludes.setIncludes(1,
            new String[] {"view_textures_controls", "curves_view"},
            new int[] {2, 3},
            new int[] { com.welrovik.filterloop.R.layout.view_textures_controls, com.welrovik.filterloop.R.layout.curves_view});
        sViewsWithIds = new SparseIntArray();
        // Plain views take slots 4 to 20, after the two include slots.
        sViewsWithIds.put(R.id.navigation_view, 4);
        sViewsWithIds.put(R.id.navigation_back, 5);
        sViewsWithIds.put(R.id.revert, 6);
        sViewsWithIds.put(R.id.revert_count, 7);
        sViewsWithIds.put(R.id.navigation_close, 8);
        sViewsWithIds.put(R.id.filtered_view, 9);
        sViewsWithIds.put(R.id.original_image, 10);
        sViewsWithIds.put(R.id.seek_bar, 11);
        sViewsWithIds.put(R.id.processing_buttons, 12);
        sViewsWithIds.put(R.id.filter_cancel, 13);
        sViewsWithIds.put(R.id.filter_try, 14);
        sViewsWithIds.put(R.id.filter_apply, 15);
        sViewsWithIds.put(R.id.edit_types_tab, 16);
        sViewsWithIds.put(R.id.flipper, 17);
        sViewsWithIds.put(R.id.list, 18);
        sViewsWithIds.put(R.id.remove_ads, 19);
        sViewsWithIds.put(R.id.banner, 20);
    }

    @NonNull
    public final AdView banner;

    @Nullable
    public final CurvesViewBinding curvesHost;

    @NonNull
    public final LinearLayout editRoot;

    @NonNull
    public final TabLayout editTypesTab;

    @NonNull
    public final AppCompatTextView filterApply;

    @NonNull
    public final AppCompatTextView filterCancel;

    @NonNull
    public final AppCompatTextView filterTry;

    @NonNull
    public final GPUImageView filteredView;

    @NonNull
    public final FrameLayout filtersViewParent;

    @NonNull
    public final ViewFlipper flipper;

    @NonNull
    public final RecyclerView list;

    @NonNull
    public final AppCompatImageView navigationBack;

    @NonNull
    public final AppCompatImageView navigationClose;

    @NonNull
    public final FrameLayout navigationView;

    @NonNull
    public final AppCompatImageView originalImage;

    @NonNull
    public final LinearLayout processingButtons;

    @NonNull
    public final AppCompatTextView removeAds;

    @NonNull
    public final LinearLayout revert;

    @NonNull
    public final AppCompatTextView revertCount;

    @NonNull
    public final AppCompatSeekBar seekBar;

    @Nullable
    public final ViewTexturesControlsBinding texturesControls;

    /**
     * Bits: 0x1 textures controls changed, 0x2 curves panel changed, 0x4 full invalidate; -1 holds
     * all of them until invalidateAll sets 0x4.
     */
    private long mDirtyFlags = -1;

    public ActivityEditBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 observed local fields, numbered as in onFieldChange: 0 for the textures controls and 1
        // for the curves panel.
        super(bindingComponent, root, 2);
        final Object[] bindings = mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds);
        this.banner = (AdView) bindings[20];
        // Slots 2 and 3 hold child binding objects, not views; setContainedBinding attaches each
        // child to this binding as its container.
        this.curvesHost = (CurvesViewBinding) bindings[3];
        setContainedBinding(this.curvesHost);
        this.editRoot = (LinearLayout) bindings[0];
        // The tags on the root and on the include host are cleared after mapBindings has used them
        // to fill their slots.
        this.editRoot.setTag(null);
        this.editTypesTab = (TabLayout) bindings[16];
        this.filterApply = (AppCompatTextView) bindings[15];
        this.filterCancel = (AppCompatTextView) bindings[13];
        this.filterTry = (AppCompatTextView) bindings[14];
        this.filteredView = (GPUImageView) bindings[9];
        this.filtersViewParent = (FrameLayout) bindings[1];
        this.filtersViewParent.setTag(null);
        this.flipper = (ViewFlipper) bindings[17];
        this.list = (RecyclerView) bindings[18];
        this.navigationBack = (AppCompatImageView) bindings[5];
        this.navigationClose = (AppCompatImageView) bindings[8];
        this.navigationView = (FrameLayout) bindings[4];
        this.originalImage = (AppCompatImageView) bindings[10];
        this.processingButtons = (LinearLayout) bindings[12];
        this.removeAds = (AppCompatTextView) bindings[19];
        this.revert = (LinearLayout) bindings[6];
        this.revertCount = (AppCompatTextView) bindings[7];
        this.seekBar = (AppCompatSeekBar) bindings[11];
        this.texturesControls = (ViewTexturesControlsBinding) bindings[2];
        setContainedBinding(this.texturesControls);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        // Both children are invalidated as well, so a full rebind of the screen also redraws the
        // included layouts.
        texturesControls.invalidateAll();
        curvesHost.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A clean parent still reports pending work while either child has any.
        if (texturesControls.hasPendingBindings()) {
            return true;
        }
        if (curvesHost.hasPendingBindings()) {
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
        switch (localFieldId) {
            case 0 :
                // Case numbers are the local field ids, so each cast matches the object registered
                // under that id.
                return onChangeTexturesControls((ViewTexturesControlsBinding) object, fieldId);
            case 1 :
                return onChangeCurvesHost((CurvesViewBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTexturesControls(ViewTexturesControlsBinding TexturesControls, int fieldId) {
        // Only field id 0 marks the parent dirty; any other id from the child is ignored and
        // returns false.
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCurvesHost(CurvesViewBinding CurvesHost, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Both children get the same owner, so the included layouts follow the same lifecycle as
        // this binding.
        texturesControls.setLifecycleOwner(lifecycleOwner);
        curvesHost.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags read here don't select any work: both children are handed to
            // executeBindingsOn on every pass, whichever bits were set.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        executeBindingsOn(texturesControls);
        executeBindingsOn(curvesHost);
    }

    @NonNull
    public static ActivityEditBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; a view inflated from another layout is rejected
        // with a RuntimeException.
        if (!"layout/activity_edit_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityEditBinding(bindingComponent, view);
    }
}
