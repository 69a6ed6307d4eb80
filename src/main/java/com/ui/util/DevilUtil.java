/*
 * Two helpers for hiding the soft keyboard on a touch outside a text field. isShouldHideInput
 * compares the touch with the field's bounds in window coordinates. hideSoftInput closes the
 * keyboard for a window token.
 */
package com.ui.util;

import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 点击输入框以外的地方时隐藏软键盘
 */
public class DevilUtil {

	/**
	 * True when v is an EditText and the touch falls outside it. The event comes from
	 * Activity.dispatchTouchEvent, so its x and y are window coordinates, as are
	 * getLocationInWindow's.
	 */
	public static boolean isShouldHideInput(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] location = { 0, 0 };
			v.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			// Edges are inclusive. A field at left 10 with width 100 keeps touches with x from 10
			// through 110.
			int right = left + v.getWidth();
			int bottom = top + v.getHeight();
			float x = event.getX();
			float y = event.getY();
			// 点击的是输入框区域，保留点击EditText的事件
			if (x >= left && x <= right && y >= top && y <= bottom) {
				return false;
			}
			return true;
		}
		// A null view, or any view that is not an EditText, never asks for the keyboard to hide.
		return false;
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInput(IBinder token, InputMethodManager im) {
		im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
