// Stand-in for ViewPagerIndicator's CirclePageIndicator: that library is served only as a
// 2012 apklib for the pre-androidx ViewPager. Draws one circle per page, the current one filled.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;
    private float radius;

    public CirclePageIndicator(Context context) { this(context, null); }

    /**
     * XML attributes reach only View here; the real indicator also reads its radius, colors and
     * other styling from them.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 3 * context.getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
    }

    /**
     * No adapter check is made here, while the real indicator throws IllegalStateException for a
     * pager without an adapter.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; invalidate(); }
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener l) { listener = l; }

    /**
     * This only forwards the call; the real indicator also slides the filled circle while a page
     * is being dragged.
     */
    @Override public void onPageScrolled(int position, float offset, int offsetPixels) {
        if (listener != null) listener.onPageScrolled(position, offset, offsetPixels);
    }

    @Override public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }

    private int count() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private float rowWidth(int count) { return count == 0 ? 0 : (3 * count - 1) * radius; }

    @Override protected void onDraw(Canvas canvas) {
        int count = count();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth(count)) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * 3 * radius, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = (int) Math.ceil(rowWidth(count())) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(Math.max(getSuggestedMinimumWidth(), w), widthSpec), resolveSize(h, heightSpec));
    }
}
