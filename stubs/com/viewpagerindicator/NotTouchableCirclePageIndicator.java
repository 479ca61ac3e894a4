// Stand-in written for this project for the ViewPagerIndicator library's circle indicator, in
// the variant that ignores touches (com.viewpagerindicator.NotTouchableCirclePageIndicator): one
// small circle per page of a ViewPager, the current page's filled and the others outlined, in a
// row centred in the view. It follows page changes, adapter swaps and adapter data changes.
// Colours and sizes are fixed (grey, 4dp radius, 8dp gaps, 16dp high); no XML attributes are read.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class NotTouchableCirclePageIndicator extends View {

    private static final int COLOR = 0xFF888888;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private final int minHeight;
    private ViewPager pager;
    private PagerAdapter adapter;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    private final ViewPager.OnAdapterChangeListener adapterListener = (viewPager, oldAdapter, newAdapter) -> {
        watchAdapter(newAdapter);
        pagesChanged();
    };

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            pagesChanged();
        }
    };

    public NotTouchableCirclePageIndicator(Context context) {
        this(context, null);
    }

    public NotTouchableCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        gap = 8 * density;
        minHeight = Math.round(16 * density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(Math.max(1f, density));
        strokePaint.setColor(COLOR);
    }

    /** Shows the pages of viewPager, replacing any pager set before. */
    public void setViewPager(ViewPager viewPager) {
        if (pager != null) {
            pager.removeOnPageChangeListener(pageListener);
            pager.removeOnAdapterChangeListener(adapterListener);
        }
        pager = viewPager;
        watchAdapter(pager == null ? null : pager.getAdapter());
        if (pager != null) {
            pager.addOnPageChangeListener(pageListener);
            pager.addOnAdapterChangeListener(adapterListener);
        }
        pagesChanged();
    }

    private void watchAdapter(PagerAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(dataObserver);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(dataObserver);
    }

    private void pagesChanged() {
        requestLayout();
        invalidate();
    }

    private int pageCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    private float rowWidth(int count) {
        return count == 0 ? 0 : count * 2 * radius + (count - 1) * gap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(rowWidth(pageCount())) + getPaddingLeft() + getPaddingRight();
        int height = minHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) return;
        int current = pager.getCurrentItem();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (contentWidth - rowWidth(count)) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float strokeRadius = radius - strokePaint.getStrokeWidth() / 2;
        for (int i = 0; i < count; i++) {
            if (i == current) canvas.drawCircle(x, y, radius, fillPaint);
            else canvas.drawCircle(x, y, strokeRadius, strokePaint);
            x += 2 * radius + gap;
        }
    }

    /** Touches are not used to change pages; they pass on to the views below. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
