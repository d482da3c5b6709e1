/*
 * Gives typed access to the controls of view_textures_controls and binds no data. The panel holds
 * two eraser seek bars inside their host, a ColoredSeekBar inside its own host, and image buttons
 * for rotating, flipping, inverting, colorizing and erasing a texture plus the eraser settings
 * button. Each view is located by id through sViewsWithIds and cast from its slot. The rebind
 * cycle only sets and clears one dirty bit. No listeners are attached here; callers work through
 * the public fields.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovik.filterloop.ui.view.ColoredSeekBar;

import com.welrovik.filterloop.R;

/**
 * Binding for view_textures_controls, the texture tools panel included in activity_edit; no variables.
 */
public class ViewTexturesControlsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Each entry ties a view id to a slot in the mapped array. For example, eraser_settings is 12,
     * so bindings[12] becomes eraserSettings, and texture_colorize_progress_host is 4, so
     * bindings[4] becomes the FrameLayout host. Slot 0 is never listed because it holds the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.eraser_settings_host, 1);
        sViewsWithIds.put(R.id.eraser_size, 2);
        sViewsWithIds.put(R.id.eraser_hardness, 3);
        sViewsWithIds.put(R.id.texture_colorize_progress_host, 4);
        sViewsWithIds.put(R.id.texture_colorize_progress, 5);
        sViewsWithIds.put(R.id.texture_rotate, 6);
        sViewsWithIds.put(R.id.texture_flip_horizontal, 7);
        sViewsWithIds.put(R.id.texture_flip_vertical, 8);
        sViewsWithIds.put(R.id.texture_invert, 9);
        sViewsWithIds.put(R.id.texture_colorize, 10);
        sViewsWithIds.put(R.id.texture_erase, 11);
        sViewsWithIds.put(R.id.eraser_settings, 12);
    }

    @NonNull
    public final AppCompatSeekBar eraserHardness;

    @NonNull
    public final AppCompatImageView eraserSettings;

    @NonNull
    public final LinearLayout eraserSettingsHost;

    @NonNull
    public final AppCompatSeekBar eraserSize;

    @NonNull
    public final AppCompatImageView textureColorize;

    @NonNull
    public final ColoredSeekBar textureColorizeProgress;

    @NonNull
    public final FrameLayout textureColorizeProgressHost;

    @NonNull
    public final AppCompatImageView textureErase;

    @NonNull
    public final AppCompatImageView textureFlipHorizontal;

    @NonNull
    public final AppCompatImageView textureFlipVertical;

    @NonNull
    public final AppCompatImageView textureInvert;

    @NonNull
    public final AppCompatImageView textureRotate;

    private long mDirtyFlags = -1;

    @NonNull
    private final LinearLayout mboundView0;

    public ViewTexturesControlsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Thirteen slots are needed: the root plus the twelve ids registered above. Adding a view
        // means adding a table entry, raising this count and adding a matching cast.
        final Object[] bindings = mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds);
        this.eraserHardness = (AppCompatSeekBar) bindings[3];
        this.eraserSettings = (AppCompatImageView) bindings[12];
        this.eraserSettingsHost = (LinearLayout) bindings[1];
        this.eraserSize = (AppCompatSeekBar) bindings[2];
        this.textureColorize = (AppCompatImageView) bindings[10];
        this.textureColorizeProgress = (ColoredSeekBar) bindings[5];
        this.textureColorizeProgressHost = (FrameLayout) bindings[4];
        this.textureErase = (AppCompatImageView) bindings[11];
        this.textureFlipHorizontal = (AppCompatImageView) bindings[7];
        this.textureFlipVertical = (AppCompatImageView) bindings[8];
        this.textureInvert = (AppCompatImageView) bindings[9];
        this.textureRotate = (AppCompatImageView) bindings[6];
        this.mboundView0 = (LinearLayout) bindings[0];
        // Only the root's tag is cleared; the id-mapped children are left as they are.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // One flag covers the whole binding, since nothing depends on variables.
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
        // No variable is stored, and true is returned whatever id is passed.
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
            dirtyFlags = mDirtyFlags;
            // Reading and clearing the flags is the entire rebind; no view changes.
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ViewTexturesControlsBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view without this layout's tag throws rather than being wrapped.
        if (!"layout/view_textures_controls_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ViewTexturesControlsBinding(bindingComponent, view);
    }
}
