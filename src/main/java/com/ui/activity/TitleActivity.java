/*
 * Wraps every subclass's layout in the title_bar layout, so screens get a title, a back button and
 * a right button without declaring them in their own layouts.
 */
package com.ui.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenvelix.R;

/**
 * 带标题栏的界面。setContentView puts the screen's layout under a title bar with a back button
 * (hidden until showBackwardView), the title and a right button scan_button (hidden; a screen may
 * show it). Each call builds a new bar, so a screen may call it again.
 */
public class TitleActivity extends Activity {

	private View mRootView;
	private TextView mTitleTextView;
	private Button mBackwardButton;

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent. The screen's layout is inflated into this tree's
		// layout_title_content FrameLayout, and the whole tree becomes the content view.
		mRootView = getLayoutInflater().inflate(R.layout.title_bar, null);
		mTitleTextView = (TextView) mRootView.findViewById(R.id.text_title);
		mBackwardButton = (Button) mRootView.findViewById(R.id.button_backward);
		mBackwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackward(v);
			}
		});
		ViewGroup content = (FrameLayout) mRootView.findViewById(R.id.layout_title_content);
		getLayoutInflater().inflate(layoutResID, content, true);
		super.setContentView(mRootView);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// mTitleTextView exists only after setContentView, so this method has to be called after
		// it.
		mTitleTextView.setText(title);
	}

	/**
	 * 设置返回按钮的文字和是否显示
	 */
	public void showBackwardView(int textRes, boolean show) {
		mBackwardButton.setText(textRes);
		mBackwardButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 设置整个界面的背景色，标题栏保留自己的颜色
	 */
	public void setBackgroundColor(int color) {
		mRootView.setBackgroundColor(color);
	}

	/**
	 * 返回按钮的默认动作：关闭界面
	 */
	public void onBackward(View backwardView) {
		// The back button's listener calls this method, so a subclass can override it to change
		// what back does.
		finish();
	}
}
