package com.jalratra.kiss.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * Three stars in a row; star(n) lights the first n and greys the rest.
 */
class StarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Zero width with equal weight, so the three stars share the row evenly.
     */
    private val stars = List(3) {
        ImageView(context).also { addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    init {
        // All three start grey.
        star(0)
    }

    /**
     * n of 3 or more lights all three; 0 or below lights none.
     */
    fun star(n: Int) {
        stars.forEachIndexed { i, view ->
            view.setImageResource(
                if (i < n) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off
            )
        }
    }
}
