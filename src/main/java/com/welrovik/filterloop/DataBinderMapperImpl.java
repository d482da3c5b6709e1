/*
 * Resolves the twelve binding layouts of this module in two directions: getLayoutId turns the tag
 * on an inflated root view into a layout id, and getDataBinder turns a layout id plus that view
 * into a new binding object by calling the matching class's static bind. Both answer only for the
 * layouts listed here; any other tag gets 0 and any other layout id gets null.
 */
package com.welrovik.filterloop;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.welrovik.filterloop.databinding.ActivityAlbumBinding;
import com.welrovik.filterloop.databinding.ActivityEditBinding;
import com.welrovik.filterloop.databinding.ActivityPreviewBinding;
import com.welrovik.filterloop.databinding.ActivityShareBinding;
import com.welrovik.filterloop.databinding.ActivitySubscriptionV2Binding;
import com.welrovik.filterloop.databinding.CurvesViewBinding;
import com.welrovik.filterloop.databinding.ItemAlbumBinding;
import com.welrovik.filterloop.databinding.ItemGalleryBinding;
import com.welrovik.filterloop.databinding.ItemSubscriptionNewsBinding;
import com.welrovik.filterloop.databinding.ViewSubsButtonsType1Binding;
import com.welrovik.filterloop.databinding.ViewSubsButtonsType2Binding;
import com.welrovik.filterloop.databinding.ViewTexturesControlsBinding;

import java.util.HashMap;

/**
 * Maps this module's binding layouts to their binding classes, by layout id and by root tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Keys are root tags of the form "layout/<layout name>_0", so "layout/item_album_0" maps to
     * R.layout.item_album; each key must equal the tag that the binding class's bind method
     * checks.
     */
    private static final HashMap<String, Integer> sKeys = new HashMap<>();

    static {
        sKeys.put("layout/activity_album_0", R.layout.activity_album);
        sKeys.put("layout/activity_edit_0", R.layout.activity_edit);
        sKeys.put("layout/activity_preview_0", R.layout.activity_preview);
        sKeys.put("layout/activity_share_0", R.layout.activity_share);
        // Tag and resource name keep the underscore before 2, while the binding class is
        // ActivitySubscriptionV2Binding.
        sKeys.put("layout/activity_subscription_v_2_0", R.layout.activity_subscription_v_2);
        sKeys.put("layout/curves_view_0", R.layout.curves_view);
        sKeys.put("layout/item_album_0", R.layout.item_album);
        sKeys.put("layout/item_gallery_0", R.layout.item_gallery);
        sKeys.put("layout/item_subscription_news_0", R.layout.item_subscription_news);
        sKeys.put("layout/view_subs_buttons_type_1_0", R.layout.view_subs_buttons_type_1);
        sKeys.put("layout/view_subs_buttons_type_2_0", R.layout.view_subs_buttons_type_2);
        sKeys.put("layout/view_textures_controls_0", R.layout.view_textures_controls);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // Each case delegates to that binding's bind, which throws a RuntimeException if the
        // view's tag doesn't match, so a wrong view for a known id fails there rather than here.
        switch (layoutId) {
            case R.layout.activity_album:
                return ActivityAlbumBinding.bind(view, bindingComponent);
            case R.layout.activity_edit:
                return ActivityEditBinding.bind(view, bindingComponent);
            case R.layout.activity_preview:
                return ActivityPreviewBinding.bind(view, bindingComponent);
            case R.layout.activity_share:
                return ActivityShareBinding.bind(view, bindingComponent);
            case R.layout.activity_subscription_v_2:
                return ActivitySubscriptionV2Binding.bind(view, bindingComponent);
            case R.layout.curves_view:
                return CurvesViewBinding.bind(view, bindingComponent);
            case R.layout.item_album:
                return ItemAlbumBinding.bind(view, bindingComponent);
            case R.layout.item_gallery:
                return ItemGalleryBinding.bind(view, bindingComponent);
            case R.layout.item_subscription_news:
                return ItemSubscriptionNewsBinding.bind(view, bindingComponent);
            case R.layout.view_subs_buttons_type_1:
                return ViewSubsButtonsType1Binding.bind(view, bindingComponent);
            case R.layout.view_subs_buttons_type_2:
                return ViewSubsButtonsType2Binding.bind(view, bindingComponent);
            case R.layout.view_textures_controls:
                return ViewTexturesControlsBinding.bind(view, bindingComponent);
        }
        // Layout ids that aren't among this module's binding layouts fall through to null.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag short-circuits so the map is never probed with null; an unknown tag gets null
        // from the map.
        Integer layoutId = tag == null ? null : sKeys.get(tag);
        // The unboxing is guarded: a missing entry becomes 0 instead of throwing
        // NullPointerException, so 0 means no binding layout.
        return layoutId == null ? 0 : layoutId;
    }
}
