// Stand-in for the pager grid snap helper (com.gcssloop.widget): makes a RecyclerView laid out by
// PagerGridLayoutManager stop on page boundaries, a fling moving one page.
package com.gcssloop.widget;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class PagerGridSnapHelper extends SnapHelper {
    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        PagerGridLayoutManager lm = (PagerGridLayoutManager) layoutManager;
        int page = lm.pageOf(lm.getPosition(targetView));
        return new int[]{page * lm.pageWidth() - lm.offset(), 0};
    }

    /** A laid-out item of the page nearest to the view port. */
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        PagerGridLayoutManager lm = (PagerGridLayoutManager) layoutManager;
        if (lm.pageWidth() <= 0) return null;
        int page = Math.round((float) lm.offset() / lm.pageWidth());
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            if (lm.pageOf(lm.getPosition(child)) == page) return child;
        }
        return null;
    }

    /** The first item of the page the fling heads to: the next page for a fling left, else this one. */
    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        PagerGridLayoutManager lm = (PagerGridLayoutManager) layoutManager;
        if (lm.pageWidth() <= 0 || lm.getItemCount() == 0) return RecyclerView.NO_POSITION;
        int page = lm.offset() / lm.pageWidth();
        if (velocityX > 0) page = Math.min(page + 1, lm.pageCount() - 1);
        return lm.firstPositionOf(page);
    }
}
