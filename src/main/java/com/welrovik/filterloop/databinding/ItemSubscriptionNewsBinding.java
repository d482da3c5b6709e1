/*
 * Binds one SubscriptionNewsModel to a news row, which is a LinearLayout root holding an image, a
 * title, a date and a description. setNews, or setVariable with BR.news, stores the model, sets
 * dirty bit 0x1 and requests a rebind. executeBindings later reads and clears the flags under the
 * lock. It fills the views when either bit is set and a model is present. Bit 0x2 comes from
 * invalidateAll, so the first pass after construction runs even before any model arrives.
 */
package com.welrovik.filterloop.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovik.filterloop.BR;
import com.welrovik.filterloop.common.DateUtils;
import com.welrovik.filterloop.models.SubscriptionNewsModel;
import com.welrovik.filterloop.ui.adapters.SubscriptionAdapter;

/**
 * Binding for item_subscription_news, with the one variable `news`: its title, date (through
 * DateUtils.format) and description go to the text views, and its content key goes to the image
 * through the "setImage" binding adapter.
 */
public class ItemSubscriptionNewsBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    public final TextView date;

    @NonNull
    public final TextView description;

    @NonNull
    public final ImageView image;

    @Nullable
    private SubscriptionNewsModel mNews;

    private long mDirtyFlags = -1;

    @NonNull
    private final LinearLayout mboundView0;

    @NonNull
    public final TextView title;

    public ItemSubscriptionNewsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Five slots map to the casts below: 0 is the LinearLayout root, 1 the image, 2 the title,
        // 3 the date and 4 the description.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.date = (TextView) bindings[3];
        this.date.setTag(null);
        this.description = (TextView) bindings[4];
        this.description.setTag(null);
        this.image = (ImageView) bindings[1];
        this.image.setTag(null);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title = (TextView) bindings[2];
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x2L marks a full rebind and is kept apart from 0x1L, which marks a changed news
            // model; executeBindings tests both at once through the mask 0x3L.
            mDirtyFlags = 0x2L;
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
        if (BR.news == variableId) {
            setNews((SubscriptionNewsModel) variable);
        } else {
            // Any other id is reported as not set, and the binding is left unchanged.
            variableSet = false;
        }
        return variableSet;
    }

    public void setNews(@Nullable SubscriptionNewsModel News) {
        // Only the dirty flag is guarded by the lock; the views are not touched here but later, in
        // executeBindings.
        this.mNews = News;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        super.requestRebind();
    }

    @Nullable
    public SubscriptionNewsModel getNews() {
        return mNews;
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
            mDirtyFlags = 0;
        }
        // The model is read into a local once, so all four views below are filled from the same
        // object.
        SubscriptionNewsModel news = mNews;
        // The setImage adapter and DateUtils.format take non-null strings, so nothing is bound
        // until news is set.
        if ((dirtyFlags & 0x3L) != 0 && news != null) {
            // With setNews(null) the flags still become 0x1 or higher, but the null check skips
            // this block, so the views keep whatever the previous model put in them.
            this.title.setText(news.getTitle());
            this.date.setText(DateUtils.format(news.getDate()));
            this.description.setText(news.getDescription());
            SubscriptionAdapter.setImage(this.image, news.getContent());
        }
    }

    @NonNull
    public static ItemSubscriptionNewsBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry this layout's tag; any other view throws rather than being bound to
        // the wrong layout.
        if (!"layout/item_subscription_news_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemSubscriptionNewsBinding(bindingComponent, view);
    }
}
