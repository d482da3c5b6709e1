/*
 * Backs a RecyclerView with a synchronized item list plus an optional header row at position 0 and
 * an optional footer row at the last position, so each adapter position is the list index shifted
 * by one when a header is set. Mutators change originalItems and then, while notifyOnChange is on,
 * report the shifted range to RecyclerView. Subclasses supply the row holder through
 * createViewHolder, whose hold method gets each item and its list index during binding, while
 * clicks go to one shared OnItemClickListener. On attach the adapter installs its own layout
 * manager, animator and a scroll listener that moves the header for parallax.
 */
package com.welrovik.basecomponents.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseAdapter.BaseRecycleViewHolder> {

    /**
     * Log tag used by remove when it reports each removal attempt.
     */
    public static final String TAG = "logd";

    /**
     * These values are the case labels in onCreateViewHolder and onBindViewHolder.
     */
    private static final int NORMAL_VIEW = 0;
    private static final int FOOTER_VIEW = 1;
    private static final int HEADER_VIEW = 2;

    /**
     * One listener for every row; binding reads this field at click time, so setting it after rows
     * are bound still takes effect, and null means clicks are ignored.
     */
    private OnItemClickListener<T> onItemClickListener;

    /**
     * Holds items by list index, without header or footer; getAll hands out this same list, so
     * changes made through it skip the notify calls.
     */
    protected List<T> originalItems = Collections.synchronizedList(new ArrayList<T>()); //инстанс увиденного адаптером


    private Context context;
    /**
     * Wrappers around the caller's header and footer views; null means that row is absent and
     * getItemCount is one lower.
     */
    private CustomRelativeWrapper footer = null;
    private CustomRelativeWrapper header = null;
    /**
     * Layout inflated for each normal row; the constructors without layoutID leave it 0, so a
     * subclass must set it before normal rows are created.
     */
    protected int layoutID;
    private boolean useHeaderParallax = false;
    /**
     * When false, mutators change the list silently until setNotifyOnChange(true) rebinds
     * everything.
     */
    private boolean notifyOnChange = true;

    /**
     * constructor for list and layouts
     *
     * @param objects
     */
    public BaseAdapter(List<T> objects, int layoutID, Context context) {
        this.context = context;
        // The elements are added to the adapter's own list, so the passed list itself is not kept;
        // a null list throws.
        originalItems.addAll(objects);
        this.layoutID = layoutID;
    }

    public BaseAdapter(List<T> objects, Context context) {
        this.context = context;
        originalItems.addAll(objects);
    }

    public BaseAdapter(int layoutID, Context context) {
        this.context = context;
        this.layoutID = layoutID;
    }

    public BaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Any animator or layout manager set on the RecyclerView before attaching is replaced by
        // these overridable factories.
        recyclerView.setItemAnimator(getAnimation());
        recyclerView.setLayoutManager(getLayoutManager(recyclerView.getContext()));
        // The listener checks header and useHeaderParallax on every scroll, so a header set after
        // attaching still gets parallax.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (header != null && useHeaderParallax)
                    translateHeader(recyclerView.computeVerticalScrollOffset());

            }
        });
    }

    public void translateHeader(float of) {
        // Half-speed parallax: 200 px of scroll gives a 100 px translation and a clip offset of
        // 100.
        float offset = of * 0.5f;
        header.setTranslationY(offset);
        header.setClipY(Math.round(offset));

    }

    /**
     * Override to spec layoutmanager, custom transitions etc
     */

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }


    /**
     * Override to spec transitinos aniation in recyclelist
     */
    protected RecyclerView.ItemAnimator getAnimation() {
        return new DefaultItemAnimator();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, three items and a footer the count is 5: position 4 is FOOTER_VIEW, 0 is
        // HEADER_VIEW and 1 to 3 are NORMAL_VIEW; with an empty list and both rows, position 1 is
        // the footer and 0 the header.
        final int size = getItemCount();
        if (position == size - 1 && footer != null)
            return FOOTER_VIEW;
        if (position < originalItems.size() + (header == null ? 0 : 1) && header == null)
            return NORMAL_VIEW;
        if (position == 0 && header != null)
            return HEADER_VIEW;
        return NORMAL_VIEW;
    }

    @Override
    public BaseAdapter.BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case FOOTER_VIEW:
                // Header and footer rows each reuse their single wrapper instance rather than
                // inflating new views.
                return getFooterViewHolder(footer);
            case HEADER_VIEW:
                return getHeaderViewHolder(header);
            default:
                // Inflating with attachToRoot false lets RecyclerView add the row view itself.
                return createViewHolder(LayoutInflater.from(getContext()).inflate(layoutID, parent, false));
        }


    }

    @NonNull
    public HeaderViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @NonNull
    public FooterViewHolder getFooterViewHolder(View view) {
        return new FooterViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final BaseAdapter.BaseRecycleViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case FOOTER_VIEW:
            case HEADER_VIEW:
                return;
            default:
                // Converts adapter position to list index, so adapter position 3 with a header
                // reads item 2; hold and both listeners get this list index.
                position += header != null ? -1 : 0;
                final T item = originalItems.get(position);
                final int currentPosition = position;
                holder.hold(item, currentPosition);
                // The lambda captures the item and index at bind time; an exception from the
                // listener is printed, not rethrown.
                holder.itemView.setOnClickListener(view -> {
                    try {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemClicked(item, currentPosition, view);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
                holder.itemView.setOnLongClickListener(view -> {
                    try {
                        if (onItemClickListener != null)
                            onItemClickListener.onItemLongClicked(item, currentPosition, view);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    // Returning false leaves the long press unconsumed, so the view may still
                    // report a normal click afterwards.
                    return false;
                });
        }
    }

    protected abstract BaseRecycleViewHolder<T> createViewHolder(View view);


    @Override
    public int getItemCount() {
        int size = originalItems.size();
        if (footer != null) size++;
        if (header != null) size++;
        return size;
    }


    /**
     * Returns the index of the item in the item list or -1 if there is no such object in adapter
     *
     * @param object instance to find in adapter
     * @return index in the item list or -1 if there is no element in adapter
     */
    public int getItemPosition(T object) {
        // Uses equals, so the first equal item is found, not necessarily the same instance.
        return originalItems.indexOf(object);
    }

    public void add(T object) {
        // The new item takes the last list index; with a header and three items before, it lands
        // at list index 3 and adapter position 4.
        originalItems.add(object);
        if (notifyOnChange)
            notifyItemInserted(originalItems.size() - 1 + (header == null ? 0 : 1));
    }

    public void notifyItemChanged(T object) {
        // Only the first item equal to object is reported; an absent object sends nothing.
        int position = getItemPosition(object);
        if (position > -1 && position < originalItems.size() && notifyOnChange)
            notifyItemChanged(position + (header == null ? 0 : 1));
    }

    public void notifyItemRemoved(T object) {
        int position = getItemPosition(object);
        if (position > -1 && position < originalItems.size() && notifyOnChange)
            notifyItemRemoved(position + (header == null ? 0 : 1));
    }

    public void add(T object, int index) {
        // Null objects are skipped here but not in add(T); index must be within 0 to size or
        // List.add throws.
        if (object == null)
            return;
        originalItems.add(index, object);
        if (notifyOnChange)
            notifyItemInserted(index + (header == null ? 0 : 1));

    }

    public void addAll(List<T> list) {
        if (list == null)
            return;
        // The new range starts at the old size: two items plus three added gives size 5 and a
        // start of 2, or 3 with a header.
        originalItems.addAll(list);
        if (notifyOnChange)
            notifyItemRangeInserted(originalItems.size() - list.size() + (header == null ? 0 : 1), list.size());

    }

    public void addAll(List<T> list, int position) {
        if (list == null)
            return;
        // position is a list index from 0 to size; the whole list is inserted in order starting
        // there.
        originalItems.addAll(position, list);
        if (notifyOnChange)
            notifyItemRangeInserted(position + (header == null ? 0 : 1), list.size());
    }

    public void clearAndAdd(List<T> list) {
        // Clearing and re-adding happens before the notify, so the item count already reflects the
        // new list; the old rows are reported removed, then the new ones inserted in their place.
        int oldSize = originalItems.size();
        originalItems.clear();
        originalItems.addAll(list);
        if (notifyOnChange) {
            // With stable IDs the whole data set is rebound instead, letting RecyclerView match
            // rows by getItemId.
            if (!hasStableIds()) {
                notifyItemRangeRemoved(header == null ? 0 : 1, oldSize);
                notifyItemRangeInserted(header == null ? 0 : 1, list.size());
            } else {
                notifyDataSetChanged();
            }
        }
    }

    public void clear() {
        // The removed range starts after the header and spans the size taken before the list is
        // emptied.
        if (notifyOnChange) {
            int size = originalItems.size();
            int offset = header == null ? 0 : 1;
                notifyItemRangeRemoved(offset, size);
        }
        originalItems.clear();
    }

    public void remove(T item) {
        if (item == null)
            return;
        // The index is read before removal, since the item is gone afterwards; remove drops only
        // the first equal item.
        int index = originalItems.indexOf(item);
        boolean isRemoved = originalItems.remove(item);
        if (notifyOnChange && isRemoved)
            notifyItemRemoved((header == null ? 0 : 1) + index);
        Log.d(TAG, "Item: " + item + "\nindex is: " + index + "\nis removed: " + isRemoved);
    }

    public T getItem(int position) {
        // The position is a list index, so the header shift doesn't apply.
        if (position >= originalItems.size())
            return null;
        return originalItems.get(position);
    }

    public void swap(T item, int index) {
        if (item == null)
            return;
        // After removal, index is read against the shortened list: swap(B, 3) on A B C D E gives A
        // C D B E; an item that wasn't present is simply inserted.
        remove(item);
        add(item, index);
    }


    public List<T> getAll() {
        return originalItems;
    }


    private void applyFilter(List<T> filteredItems) {
        if (filteredItems != null) {
            originalItems.clear();
            originalItems.addAll(filteredItems);
            if (notifyOnChange)
                notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener<T> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public long getItemId(int i) {
        // The ID is derived from the item's toString hash, so items with equal strings get equal
        // IDs; the header and footer rows have none.
        if (getItemViewType(i) != NORMAL_VIEW)
            return RecyclerView.NO_ID;
        return originalItems.get(i - (header == null ? 0 : 1)).toString().hashCode();
    }


    public void removeFooter() {
        // The footer row, the last one, is reported removed before the reference is dropped.
        if (footer != null && notifyOnChange)
            notifyItemRemoved(getItemCount() - 1);
        footer = null;
    }

    public void setFooter(View footer) {
        // As in setHeader, the view is detached from any old parent before being wrapped.
        if (footer.getParent() != null) {
            try {
                ((ViewGroup) footer.getParent()).removeView(footer);
            } catch (Throwable ignored) {
            }
        }
        // The wrapper wraps its content while the caller's view fills it, centred; no notify is
        // sent here, so the row appears once the adapter is refreshed.
        this.footer = new CustomRelativeWrapper(footer.getContext(), false);
        this.footer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.footer.addView(footer, params);

    }


    public boolean hasFooter() {
        return footer != null;
    }

    public boolean hasHeader() {
        return header != null;
    }

    public void setHeader(View header) {
        this.setHeader(header, false);
    }

    public void setHeader(View header, boolean useParallax) {
        // A view can have only one parent, so it is detached first; addView would throw otherwise.
        if (header.getParent() != null) {
            try {
                ((ViewGroup) header.getParent()).removeView(header);
            } catch (Throwable ignored) {
            }
        }
        this.useHeaderParallax = useParallax;
        // Replacing the header drops the old wrapper; the scroll listener moves whichever wrapper
        // is current.
        this.header = new CustomRelativeWrapper(header.getContext(), false);
        this.header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.header.addView(header, params);
    }


    public Context getContext() {
        return context;
    }

    public void hideFooter() {
        // Hiding keeps the footer row counted in getItemCount; only the wrapper's visibility
        // changes.
        if (footer != null)
            footer.setVisibility(View.GONE);
    }

    public void showFooter() {
        if (footer != null)
            footer.setVisibility(View.VISIBLE);
    }

    public boolean isHeaderVisible() {
        return header != null && header.getVisibility() == View.VISIBLE;
    }

    public boolean isFooterVisible() {
        return footer != null && footer.getVisibility() == View.VISIBLE;
    }

    public interface OnItemClickListener<T> {
        void onItemClicked(T item, int itemPositionn, View clickedView);

        void onItemLongClicked(T item, int itemPosition, View clickedView);
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        // Turning notifications back on rebinds everything to cover changes made while they were
        // off; turning them off sends nothing.
        if (notifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * implementing base recycleviewholder to allow setup hold method
     *
     * @param <R>
     */
    public abstract class BaseRecycleViewHolder<R> extends RecyclerView.ViewHolder {

        public BaseRecycleViewHolder(View itemView) {
            super(itemView);

        }

        /**
         * Called from onBindViewHolder with the item and its list index, not its adapter position;
         * as an inner class, each holder belongs to an adapter instance.
         */
        public abstract void hold(R item, int position);
    }

    /**
     * hold does nothing here; onBindViewHolder returns for header and footer types before calling
     * it anyway.
     */
    public class HeaderViewHolder extends BaseRecycleViewHolder<T> {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    public class FooterViewHolder extends BaseRecycleViewHolder<T> {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void hold(T item, int position) {

        }
    }

    public class CustomRelativeWrapper extends RelativeLayout {
        /**
         * mShouldClip is fixed at construction; mOffset pushes the clip rectangle's bottom edge
         * down.
         */
        private boolean mShouldClip;
        private int mOffset;

        public CustomRelativeWrapper(Context context, boolean shouldClip) {
            super(context);
            mShouldClip = shouldClip;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (mShouldClip) {
                try {
                    // The clip spans the wrapper's bounds in parent coordinates with the bottom
                    // extended by mOffset; a failing clip is ignored and drawing goes on.
                    canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom() + mOffset));
                } catch (Throwable ignore) {

                }
            }
            super.dispatchDraw(canvas);
        }

        public void setClipY(int offset) {
            // Stores the offset and redraws; it only changes drawing when the wrapper was built
            // with clipping on.
            this.mOffset = offset;
            invalidate();
        }

    }

}
