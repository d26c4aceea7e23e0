// Stand-in for the pager grid layout manager (com.gcssloop.widget): lays items out page by page,
// rows x columns cells per page, pages side by side, scrolled horizontally (the only orientation the
// app uses). Cells split the RecyclerView's own size, so it needs a definite width and height.
package com.gcssloop.widget;

import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class PagerGridLayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    public static final int HORIZONTAL = 1;

    private final int rows;
    private final int columns;
    private int offsetX;

    /**
     * The orientation argument is ignored here and pages always run horizontally; the library also
     * lays pages out vertically when it is given its vertical constant.
     */
    public PagerGridLayoutManager(int rows, int columns, int orientation) {
        this.rows = rows;
        this.columns = columns;
    }

    int pageWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    int pageOf(int position) {
        return position / (rows * columns);
    }

    int firstPositionOf(int page) {
        return page * rows * columns;
    }

    int pageCount() {
        return (getItemCount() + rows * columns - 1) / (rows * columns);
    }

    /** Pixels from the left of page 0 to the left of the view port. */
    int offset() {
        return offsetX;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        offsetX = Math.max(0, Math.min(offsetX, maxOffset()));
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(offsetX + dx, maxOffset()));
        int consumed = target - offsetX;
        offsetX = target;
        fill(recycler);
        return consumed;
    }

    private int maxOffset() {
        return Math.max(0, (pageCount() - 1) * pageWidth());
    }

    /** Lays out the cells that intersect the view port. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int pageWidth = pageWidth();
        int cellWidth = pageWidth / columns;
        int cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / rows;
        if (cellWidth <= 0 || cellHeight <= 0) return;
        Rect insets = new Rect();
        for (int i = 0; i < getItemCount(); i++) {
            int cell = i % (rows * columns);
            int left = getPaddingLeft() + pageOf(i) * pageWidth + (cell % columns) * cellWidth - offsetX;
            int top = getPaddingTop() + (cell / columns) * cellHeight;
            if (left + cellWidth <= getPaddingLeft() || left >= getPaddingLeft() + pageWidth) continue;
            View view = recycler.getViewForPosition(i);
            addView(view);
            calculateItemDecorationsForChild(view, insets);
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, cellHeight - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
            layoutDecorated(view, left, top, left + cellWidth, top + cellHeight);
        }
        for (RecyclerView.ViewHolder holder : recycler.getScrapList().toArray(new RecyclerView.ViewHolder[0])) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        return new PointF(Integer.signum(pageOf(targetPosition) * pageWidth() - offsetX), 0);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return offsetX;
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return pageCount() * pageWidth();
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return pageWidth();
    }
}
