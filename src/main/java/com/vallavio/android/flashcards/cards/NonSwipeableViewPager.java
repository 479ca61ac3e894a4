package com.vallavio.android.flashcards.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that ignores swipes while swiping is disabled or a slide show is running. The
 * constructors cast the context, so it must be a CardsActivity; any other context throws
 * ClassCastException.
 */
public class NonSwipeableViewPager extends ViewPager {

	private boolean enable = true;
	private CardsActivity mContext;

	public NonSwipeableViewPager(Context context) {
		super(context);
		mContext = (CardsActivity) context;
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (CardsActivity) context;
	}

	public void enableSwipe(boolean enable) {
		this.enable = enable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Swiping is allowed only when enabled and no slide show is running

		if (!mContext.getSlideShowState() && enable)
			return super.onInterceptTouchEvent(event);
		else
			return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Swiping is allowed only when enabled and no slide show is running

		if (!mContext.getSlideShowState() && enable)
			try {
				return super.onTouchEvent(event);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			}
		else
			return false;
	}

}
