/*
 * Draws a 270-degree arc that advances 10 degrees per frame while running. onDraw schedules the
 * next frame itself every 16 ms, so stop() ends the loop at the next draw, which then paints
 * nothing.
 */
package com.jalratra.kiss.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A spinning arc: between start() and stop() each frame turns it a little further.
 */
class RotateLoading(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val stroke = 4 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
        color = Color.parseColor("#3EA6FF")
    }
    private val rect = RectF()
    private var angle = 0f
    private var running = false

    fun start() {
        running = true
        invalidate()
    }

    fun stop() {
        running = false
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Inset by the stroke width so the rounded stroke is not clipped at the view's edges.
        rect.set(stroke, stroke, w - stroke, h - stroke)
    }

    override fun onDraw(canvas: Canvas) {
        if (!running) return
        canvas.drawArc(rect, angle, 270f, false, paint)
        // Wraps at 360: for example 350 plus 10 becomes 0.
        angle = (angle + 10f) % 360f
        postInvalidateDelayed(16)
    }
}
