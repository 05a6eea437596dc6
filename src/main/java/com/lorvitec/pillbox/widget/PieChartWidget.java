/*
 * Draws a ring split into three coloured arcs whose sweeps are proportional to three values, and
 * prints the first value's share as a whole percent inside it. setProportion stores the values and
 * invalidates the view. onDraw then recomputes the sweeps from them on each draw. Every size goes
 * through Dp2Px, so the view always measures 140 scaled dp square.
 */
package com.lorvitec.pillbox.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 饼图
 */


public class PieChartWidget extends View {
    private Paint mPaint;
    private RectF mRect;
    private float mX, mY, mZ;
    private int mColorX, mColorY, mColorZ;
    private float mDensityDpi, mZoom;

    public PieChartWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 计算DPI，修正控件尺寸
        mDensityDpi = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
        // Shrinks every size to 80% of its dp value; at densityDpi 320 one dp becomes 2 × 0.8 =
        // 1.6 px, so the view is 224 px.
        mZoom = 0.8f;
        // 初始化
        mX = mY = mZ = Dp2Px(50);
        mPaint = new Paint();
        // The 25 dp stroke is centred on this oval, so it reaches from 7.5 to 132.5 dp, inside the
        // 140 dp view.
        mRect = new RectF(Dp2Px(20), Dp2Px(20), Dp2Px(120), Dp2Px(120));
        mColorX = Color.parseColor("#04B404");
        mColorY = Color.parseColor("#FFBF00");
        mColorZ = Color.parseColor("#FF0000");
        // 抗锯齿
        mPaint.setAntiAlias(true);
    }

    /**
     * onDraw divides by x + y + z, so all zeros would give NaN sweeps; forcing y to 1 draws a full
     * yellow ring reading 0%.
     */
    public void setProportion(float x, float y, float z) {
        // 如果皆为 0，则使Y为 1.0
        if (x == 0 && y == 0 && z == 0)
            y = 1.0f;
        // 代入参数
        mX = x;
        mY = y;
        mZ = z;
        // 重绘
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs.
        setMeasuredDimension((int) Dp2Px(140), (int) Dp2Px(140));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 笔刷类型为空心圆环
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(Dp2Px(25));
        // 画圆环，绿
        final float dX = mX * 360 / (mX + mY + mZ);
        mPaint.setColor(mColorX);
        canvas.drawArc(mRect, 270, dX, false, mPaint);
        // 画弧块，黄
        final float dY = mY * 360 / (mX + mY + mZ);
        mPaint.setColor(mColorY);
        canvas.drawArc(mRect, 270 + dX, dY, false, mPaint);
        // 画弧块，红
        final float dZ = mZ * 360 / (mX + mY + mZ);
        mPaint.setColor(mColorZ);
        canvas.drawArc(mRect, 270 + dX + dY, dZ, false, mPaint);
        // 笔刷类型改为实心
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(Dp2Px(3));
        mPaint.setTextSize(Dp2Px(26));
        // 百分比
        final float p = mX / (mX + mY + mZ);
        // 根据百分比确定文字起始位置
        float x = Dp2Px(40);
        // 根据百分比确定文字颜色
        if (mY == 0 && mZ == 0)
            mPaint.setColor(mColorX);
        else {
            // With 6, 3, 1, p is 0.6, so the text is yellow; below 0.6 it is red.
            if (p >= 0.6)
                mPaint.setColor(mColorY);
            else
                mPaint.setColor(mColorZ);
            // 根据百分比确定右 % 的位置
            if (p < 0.1)
                x = Dp2Px(56);
            else
                x = Dp2Px(48);
        }
        // The cast truncates, so a share of 0.666 prints 66%.
        canvas.drawText((int) (p * 100) + "%", x, Dp2Px(80), mPaint);
    }

    private float Dp2Px(float dp) {
        return dp * mDensityDpi * mZoom;
    }
}
