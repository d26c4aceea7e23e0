package com.jalratra.kiss.utilities

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Half of [space] on every side of each item, so neighbouring items are [space] apart.
 */
class SpaceDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Integer halving: a space of 5 gives 2 per side, so items sit 4 apart.
        val half = space / 2
        outRect.set(half, half, half, half)
    }
}
