// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library.adapter.base): a RecyclerView
// adapter that inflates one layout per item and lets convert() fill it, with an empty view shown as
// the only item while the data is empty, and an item click listener.
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    private static final int EMPTY_VIEW = -1;

    private final int layoutResId;
    private List<T> data;
    private int emptyLayoutResId;
    private OnItemClickListener onItemClickListener;

    public BaseQuickAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
        this.data = new ArrayList<T>();
    }

    protected abstract void convert(K helper, T item);

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /** While the data is empty, the given layout is the adapter's only item. */
    public void setEmptyView(int layoutResId, ViewGroup recyclerView) {
        // The recyclerView argument is ignored in this stub, and the layout is only inflated later
        // in onCreateViewHolder; BaseQuickAdapter uses that argument as the parent it inflates the
        // empty layout into at once.
        emptyLayoutResId = layoutResId;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    private boolean showsEmptyView() {
        return data.isEmpty() && emptyLayoutResId != 0;
    }

    @Override
    public int getItemCount() {
        return showsEmptyView() ? 1 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return showsEmptyView() ? EMPTY_VIEW : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == EMPTY_VIEW ? emptyLayoutResId : layoutResId;
        // This stub always builds a plain BaseViewHolder and casts it to K, while BaseQuickAdapter
        // creates the adapter's own K subclass by reflection.
        final K holder = (K) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        if (viewType != EMPTY_VIEW) {
            holder.itemView.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(this, v, position);
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (getItemViewType(position) != EMPTY_VIEW) convert(holder, data.get(position));
    }
}
