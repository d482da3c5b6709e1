/*
 * Binds the activity_share layout to typed fields for its navigation bar, tab host, ad banner,
 * remove-ads and done texts, watermark switch, watermark preview image and eight LinearLayout rows
 * named tumblr through instagram. Each inflate overload and bind reaches the constructor, which
 * runs mapBindings over the tree once and casts each array slot to its field. mDirtyFlags is the
 * only mutable state. invalidateAll sets it, hasPendingBindings tests it and executeBindings
 * clears it, all while holding the instance lock.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.welrovik.filterloop.R;
import com.welrovik.filterloop.ui.view.WatermarkImageView;

public class ActivityShareBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Gives each id-bearing view a slot from 1 to 16, with slot 0 left for the root, which makes
     * the 17 passed to mapBindings. A new view needs a new slot here, a larger count and a
     * matching cast in the constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.navigation_back, 1);
        sViewsWithIds.put(R.id.navigation_title, 2);
        sViewsWithIds.put(R.id.tab_host, 3);
        sViewsWithIds.put(R.id.banner, 4);
        sViewsWithIds.put(R.id.remove_ads, 5);
        sViewsWithIds.put(R.id.share_done, 6);
        sViewsWithIds.put(R.id.tumblr, 7);
        sViewsWithIds.put(R.id.mail, 8);
        sViewsWithIds.put(R.id.more, 9);
        sViewsWithIds.put(R.id.print, 10);
        sViewsWithIds.put(R.id.save, 11);
        sViewsWithIds.put(R.id.messenger, 12);
        sViewsWithIds.put(R.id.facebook, 13);
        sViewsWithIds.put(R.id.instagram, 14);
        sViewsWithIds.put(R.id.watermak_switch, 15);
        sViewsWithIds.put(R.id.previewImage, 16);
    }

    @NonNull
    public final AdView banner;

    @NonNull
    public final LinearLayout facebook;

    @NonNull
    public final LinearLayout instagram;

    @NonNull
    public final LinearLayout mail;

    @NonNull
    public final LinearLayout messenger;

    @NonNull
    public final LinearLayout more;

    @NonNull
    public final AppCompatImageView navigationBack;

    @NonNull
    public final AppCompatTextView navigationTitle;

    @NonNull
    public final WatermarkImageView previewImage;

    @NonNull
    public final LinearLayout print;

    @NonNull
    public final AppCompatTextView removeAds;

    @NonNull
    public final LinearLayout save;

    @NonNull
    public final TextView shareDone;
    /**
     * All bits start set; invalidateAll in the constructor then replaces them with 0x1.
     */
    private long mDirtyFlags = -1;

    @NonNull
    public final ConstraintLayout shareRoot;

    @NonNull
    public final TabLayout tabHost;

    @NonNull
    public final LinearLayout tumblr;

    @NonNull
    public final SwitchCompat watermakSwitch;

    public ActivityShareBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // mapBindings visits the tree once and puts each view at the slot its id maps to. The
        // casts below assume each id sits on a view of the matching class, so a layout that puts a
        // different widget under one of these ids fails with a ClassCastException.
        final Object[] bindings = mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds);
        this.banner = (AdView) bindings[4];
        this.facebook = (LinearLayout) bindings[13];
        this.instagram = (LinearLayout) bindings[14];
        this.mail = (LinearLayout) bindings[8];
        this.messenger = (LinearLayout) bindings[12];
        this.more = (LinearLayout) bindings[9];
        this.navigationBack = (AppCompatImageView) bindings[1];
        this.navigationTitle = (AppCompatTextView) bindings[2];
        this.previewImage = (WatermarkImageView) bindings[16];
        this.print = (LinearLayout) bindings[10];
        this.removeAds = (AppCompatTextView) bindings[5];
        this.save = (LinearLayout) bindings[11];
        this.shareDone = (TextView) bindings[6];
        this.shareRoot = (ConstraintLayout) bindings[0];
        // Clears the root's layout marker tag, which bind checked, once mapping is done.
        this.shareRoot.setTag(null);
        this.tabHost = (TabLayout) bindings[3];
        this.tumblr = (LinearLayout) bindings[7];
        this.watermakSwitch = (SwitchCompat) bindings[15];
        // setRootTag stores this binding on the root view, so the binding can later be found from
        // the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Writing 0x1 replaces the whole flag value, so a pass is pending even if the flags
            // had been cleared.
            mDirtyFlags = 0x1L;
        }
        // Asks for executeBindings to run later instead of running it now, so repeated calls
        // before then end in one pass.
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
        // Nothing is stored; the result is true whatever id is passed.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With 0 observed fields given to the super call, no field change is reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Reads and resets the flags in one locked step, so an invalidateAll from another
            // thread during the pass is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    @NonNull
    public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // Inflates activity_share through DataBindingUtil, which builds the binding and attaches
        // the view to root only if attachToRoot is true.
        return (ActivityShareBinding)DataBindingUtil.<ActivityShareBinding>inflate(inflater, com.welrovik.filterloop.R.layout.activity_share, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShareBinding inflate(@NonNull LayoutInflater inflater, DataBindingComponent bindingComponent) {
        // With a null parent the inflated view is detached, and the root's XML layout parameters
        // are dropped.
        return bind(inflater.inflate(com.welrovik.filterloop.R.layout.activity_share, null, false), bindingComponent);
    }

    @NonNull
    public static ActivityShareBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityShareBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // Only a root tagged with this activity_share marker is accepted. Any other tag, null
        // included, throws, and the message shows the tag found.
        if (!"layout/activity_share_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ActivityShareBinding(bindingComponent, view);
    }
}
