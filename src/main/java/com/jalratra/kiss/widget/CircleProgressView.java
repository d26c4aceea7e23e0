/*
 * Draws a filled pie wedge over a fixed background drawable to show progress from 0 to 100.
 * onMeasure derives a radius from the measured size, setValue stores the progress and requests a
 * redraw, and onDraw sweeps the wedge clockwise from the top by a share of 360 degrees.
 */
package com.jalratra.kiss.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalratra.kiss.R;

public class CircleProgressView extends View {
    //View的长
    private int width;
    //View的高
    private int height;
    //进度
    private int progress = 0;//0~100

    //画笔
    private Paint mPaint;
    //半径
    private float radius;

    private int circleRingColor;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.downloading);
        circleRingColor = Color.WHITE;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Style.FILL);

    }

    /**
     * 测量View的大小，并根据宽高计算半径
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
/*测量下先*/
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取View实际的宽和高
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // Half the shorter side, so a 120 by 80 view gets a radius of 40; the wedge's bounding box
        // is built from this and the height.
        radius = Math.min(width, height) / 2.0f;
    }


    /**
     * 绘制
     */
    @Override
    protected void onDraw(Canvas canvas) {
        //绘制环形图形
        drawCircleRing(canvas);
    }

    /**
     * 绘制环形图形
     */
    private void drawCircleRing(Canvas canvas) {
        mPaint.setColor(circleRingColor);
        RectF oval = new RectF();// 设置个新的长方形
        mPaint.setStyle(Style.FILL);

        // For a 100 by 100 view (radius 50) the box spans 10,8 to 95,95, inset unevenly from the
        // edges.
        oval.left = 10;// 左边
        oval.top = height / 2.0f - radius + 8; // 上边
        oval.right = radius * 2 - 5;// 右边
        oval.bottom = height / 2.0f + radius - 5; // 下边

        // Integer math: 50 gives 180 degrees, while 33 gives 11880 / 100 = 118, the fraction
        // dropped before the float conversion.
        float angle = 360 * progress / 100;
        // Starts at -90 degrees, the top; passing true joins the arc to the center, so the fill
        // forms a wedge.
        canvas.drawArc(oval, -90, angle, true, mPaint);// 绘制进度圆环

    }

    public void setValue(int value) {
        if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
        }
        this.progress = value;
        invalidate();
    }
}
