package com.jalratra.kiss.utilities

import android.app.Application
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup

object SizeUtils {
    /**
     * Both scales stay 0 until init runs: dp2px then returns 0 and px2dp divides by zero, giving
     * Int.MAX_VALUE after toInt.
     */
    private var scale = 0f
    private var fontScale = 0f
    var metrics: DisplayMetrics? = null
    var dimen: Resources? = null

    fun init(application: Application) {
        scale = application.resources.displayMetrics.density
        fontScale = application.resources.displayMetrics.scaledDensity
        metrics = application.resources.displayMetrics
        dimen = application.resources
    }

    /**
     * Pixel size of the dimension resource [dimenId]; 0 before init.
     */
    fun dimenDp(dimenId: Int): Int {
        return if (dimen != null) dimen!!.getDimensionPixelSize(dimenId) else 0
    }

    /**
     * Value of dp to value of px.
     *
     * @param dpValue The value of dp.
     * @return value of px
     */
    fun dp2px(dpValue: Float): Int {
        // Adding 0.5 rounds half up for positive input, e.g. 10dp at density 2.75 gives 27.5 + 0.5
        // = 28px.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Value of px to value of dp.
     *
     * @param pxValue The value of px.
     * @return value of dp
     */
    fun px2dp(pxValue: Float): Int {
        return (pxValue / scale + 0.5f).toInt()
    }

    /**
     * Value of sp to value of px.
     *
     * @param spValue The value of sp.
     * @return value of px
     */
    fun sp2px(spValue: Float): Int {
        return (spValue * fontScale + 0.5f).toInt()
    }

    /**
     * Value of px to value of sp.
     *
     * @param pxValue The value of px.
     * @return value of sp
     */
    fun px2sp(pxValue: Float): Int {
        return (pxValue / fontScale + 0.5f).toInt()
    }

    /**
     * Return the value in pixels corresponding to the specified unit type.
     *
     * @param unit     The unit to convert from.
     * @param value           The value to apply the unit to.
     * @return the converted value in pixels.
     */
    fun applyDimension(value: Float, unit: Int): Float {
        return when (unit) {
            TypedValue.COMPLEX_UNIT_PX -> value
            // metrics must be set by init first, or every unit except PX throws.
            TypedValue.COMPLEX_UNIT_DIP -> value * metrics!!.density
            TypedValue.COMPLEX_UNIT_SP -> value * metrics!!.scaledDensity
            // A point is 1/72 inch, so 36pt at xdpi 320 gives 160px.
            TypedValue.COMPLEX_UNIT_PT -> value * metrics!!.xdpi * (1.0f / 72)
            TypedValue.COMPLEX_UNIT_IN -> value * metrics!!.xdpi
            // 25.4mm per inch, so 25.4mm at xdpi 320 gives 320px.
            TypedValue.COMPLEX_UNIT_MM -> value * metrics!!.xdpi * (1.0f / 25.4f)
            else -> 0F
        }
    }

    /**
     * A listener to get size.
     */
    interface onGetSizeListener {
        /**
         * Call back of get view size.
         *
         * @param view The view.
         */
        fun onGetSize(view: View?)
    }

    /**
     * Note that: the size of view may be 0 if only call the method.
     *
     * e.g.
     *
     * `printSize(view);` or
     * `view.post(new Runnable() { public void run() { printSize(view); }});`
     *
     * will print 0.
     *
     * Because the measure process is prior to layout process.
     * So you can use [.forceGetViewSize]
     * to get the accurate width.
     *
     * @param view              The view.
     * @param listener          The size listener.
     */
    fun forceGetViewSize(view: View, listener: onGetSizeListener?) {
        // Posting defers the callback to after the current layout pass, so the view has its real
        // size by then.
        view.post { listener?.onGetSize(view) }
    }

    /**
     * Return the width of view.
     *
     * @param view The view.
     * @return the width of view
     */
    fun getMeasuredWidth(view: View): Int {
        return measureView(view)[0]
    }

    /**
     * Return the height of view.
     *
     * @param view The view.
     * @return the height of view
     */
    fun getMeasuredHeight(view: View): Int {
        return measureView(view)[1]
    }

    /**
     * Measure the view.
     *
     * @param view The view.
     * @return arr[0]: view's width, arr[1]: view's height
     */
    fun measureView(view: View): IntArray {
        var lp = view.layoutParams
        if (lp == null) {
            // Without layout params the view is measured as MATCH_PARENT wide and WRAP_CONTENT
            // tall.
            lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // With a zero parent spec, MATCH_PARENT and WRAP_CONTENT both become size 0 with mode
        // UNSPECIFIED, so only a fixed width is enforced.
        val widthSpec = ViewGroup.getChildMeasureSpec(0, 0, lp.width)
        val lpHeight = lp.height
        val heightSpec: Int = if (lpHeight > 0) {
            View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY)
        } else {
            // Mode 0 is UNSPECIFIED, letting the view choose its own height for wrap or match
            // heights.
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        }
        view.measure(widthSpec, heightSpec)
        return intArrayOf(view.measuredWidth, view.measuredHeight)
    }

}
