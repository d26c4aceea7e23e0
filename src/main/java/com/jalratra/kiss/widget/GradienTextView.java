package com.jalratra.kiss.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.util.AttributeSet;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

/**
 * Draws the text twice. Left of mCurrentProgress * width it uses the change color, and the rest
 * uses the original color.
 */
public class GradienTextView extends TextView {
    //默认字体颜色(黑色) android:color/black
    private int mOriginalColor = Color.BLACK;
    //渐变之后的颜色(红色)
    private int mChangeColor = Color.parseColor("#d95b53");
    //当前渐变进度
    private float mCurrentProgress;
    //绘制前景文字
    private Paint mOriginalPaint;
    //绘制后景文字
    private Paint mChangePaint;
    private int baseLine;
    // 文字长度
    private int width = 0;

    public GradienTextView(Context context) {
        this(context, null);
    }

    public GradienTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GradienTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 初始化画笔
        mOriginalPaint = getPaintByColor(mOriginalColor);
        mChangePaint = getPaintByColor(mChangeColor);
    }

    private Paint getPaintByColor(int color) {
        Paint paint = new Paint();
        // 设置画笔颜色
        paint.setColor(color);
        // 设置消除锯齿
        paint.setAntiAlias(true);

        // 设置样式
        paint.setTypeface(getTypeface());

        // 设置图像的抖动处理
        paint.setDither(true);
        // 设置文字大小
        paint.setTextSize(getTextSize());
        return paint;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // The view takes size in sp; the paints draw with the same px the view measures with.
        mOriginalPaint.setTextSize(getTextSize());
        mChangePaint.setTextSize(getTextSize());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 计算字符宽度
        width = (int) mOriginalPaint.measureText(getText().toString());
        // Text narrower than 130 px gets a width of 160, so short labels still leave room for the
        // sweep.
        if (width < 130) {
            width = 160;
        }

        Logger.d(width);

        // 测量宽度: the text width plus padding, kept within the parent's width spec
        int measuredWidth = resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // 重写测量
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // 获得进度范围
        float progressWidth = mCurrentProgress * width;
        // Half the font box height minus fm.bottom is the offset from the vertical center to the
        // baseline, shifted by half the padding difference.
        FontMetricsInt fm = mOriginalPaint.getFontMetricsInt();
        // 计算基准进度高度
        baseLine = (fm.bottom - fm.top) / 2 - fm.bottom + getHeight() / 2 + getPaddingTop() / 2 - getPaddingBottom() / 2;

        // 剪辑已经改变的部分
        clipRect(canvas, 0, progressWidth, mChangePaint);
        // Starts where the first clip ended (both shifted by the left padding), so the two colors
        // meet without overlapping.
        clipRect(canvas, progressWidth, width, mOriginalPaint);


    }

    /**
     * 绘制剪辑区域
     *
     * @param canvas
     * @param start
     * @param end
     * @param paint
     */
    private void clipRect(Canvas canvas, float start, float end, Paint paint) {
        // save and restore keep this clip from narrowing the next drawText call.
        canvas.save();
        // 区域剪辑
        canvas.clipRect(start + getPaddingLeft(), 0, end + getPaddingLeft(), getHeight());
        // 写入文字
        canvas.drawText(this.getText().toString(), getPaddingLeft(), baseLine, paint);
        // 恢复画布
        canvas.restore();
    }

    /**
     * 清空进度
     */
    public void clearCurrentProgress() {
        mCurrentProgress = 0.0f;
        // Requests layout so the width is measured again.
        this.requestLayout();
        this.postInvalidate();
    }

    /**
     * 设置当前进度
     *
     * @param currentProgress
     */
    public void setCurrentProgress(float currentProgress) {
        this.mCurrentProgress = currentProgress;
        invalidate();
    }

    /**
     * A single animator drives progress from 0 to 1 and is reused by every start call, which
     * replaces its update listener.
     */
    ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);

    /**
     * 描述：时间，延时
     *
     * @param animDuring
     * @param delays
     */
    public void start(long animDuring, long delays) {
        animator.setDuration(animDuring);
        animator.removeAllUpdateListeners();
        animator.addUpdateListener(animation -> setCurrentProgress((Float) animation.getAnimatedValue()));
        animator.setFloatValues();
        animator.setStartDelay(delays);
        animator.start();
    }

    /**
     * 描述：动画停止
     */
    public void endAnim() {
        animator.cancel();
    }
}
