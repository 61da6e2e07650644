/*
 * ImageButton that tells a listener when it is pressed and released: ACTION_DOWN reports false,
 * ACTION_UP reports true, and other actions report nothing. Every event still goes to ImageButton,
 * so normal click handling keeps working.
 */
package com.dorlarel.android.vanguard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

public class RepeatingImageButton extends ImageButton {
	
	private final static String TAG = RepeatingImageButton.class.getSimpleName();
	
	public interface RepeatListener {
		void onRepeat(ImageView view, boolean isClose);
	}

	public RepeatingImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only this constructor, the one used when inflating from layout, makes the button focusable
	 * and long-clickable.
	 */
	public RepeatingImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setLongClickable(true);
	}
	
	public RepeatingImageButton(Context context) {
		super(context);
	}

	public void setRepeatListener(RepeatListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			doRepeat(true);
		}else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				doRepeat(false);
			} 
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Without a listener the event is ignored.
	 */
	private void doRepeat(boolean isClose) {
		if (mListener != null) {
			mListener.onRepeat(this,isClose);
		} 
			
	}

	private RepeatListener mListener;
}
