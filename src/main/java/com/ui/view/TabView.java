/*
 * Builds its four tabs in code from the parallel LABELS and TAGS arrays, which share indexes; for
 * example, index 2 is the profile label with the tag personal. The view keeps no current index.
 * Selecting a tab only updates the tabs' selected state and colours, then calls the listener.
 */
package com.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvelix.R;

/**
 * The bottom bar of StartActivity: four tabs. A tap or setCurrentTab selects a tab and reports
 * its tag to the listener.
 */
public class TabView extends LinearLayout {

	private static final int[] LABELS = { R.string.text_title_monitor, R.string.text_title_history,
			R.string.text_title_profile, R.string.text_title_setting };
	private static final String[] TAGS = { "monitor", "history", "personal", "settings" };
	private static final int COLOR_SELECTED = Color.rgb(0xFF, 0x8C, 0x00);
	private static final int COLOR_NORMAL = Color.rgb(0x99, 0x99, 0x99);

	/**
	 * Sized from TAGS, so LABELS must have at least as many entries.
	 */
	private TextView[] mTabs = new TextView[TAGS.length];
	private OnTabChangeListener mListener;

	public interface OnTabChangeListener {
		void onTabChange(String tag);
	}

	public TabView(Context context) {
		super(context);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setBackgroundColor(Color.rgb(0xFA, 0xFA, 0xFA));
		// 12 dp converted to pixels, for example 24 at density 2.0 and 18 at density 1.5.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < TAGS.length; i++) {
			// A final copy of the loop index for the click listener, which cannot capture the
			// changing loop variable.
			final int index = i;
			TextView tab = new TextView(context);
			tab.setText(LABELS[i]);
			tab.setTag(TAGS[i]);
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(14);
			tab.setTextColor(COLOR_NORMAL);
			tab.setPadding(0, padding, 0, padding);
			tab.setClickable(true);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentTab(index);
				}
			});
			// Width 0 with weight 1 gives each of the four tabs an equal quarter of the bar.
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			mTabs[i] = tab;
		}
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		mListener = listener;
	}

	/**
	 * Selects tab index (0 to 3) and reports its tag.
	 */
	public void setCurrentTab(int index) {
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == index);
			mTabs[i].setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
		}
		// The listener is called even when the index is already selected, so tapping the current
		// tab reports it again.
		if (mListener != null) {
			mListener.onTabChange(TAGS[index]);
		}
	}
}
