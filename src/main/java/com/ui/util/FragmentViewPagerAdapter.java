/*
 * Feeds a ViewPager with the views of fragments from a fixed list. instantiateItem adds a fragment
 * to the manager once, without a container, then places its view in the pager. destroyItem only
 * takes the view out. Each page's key is the view itself, so isViewFromObject compares identities.
 * The constructor installs this object as both the pager's adapter and its page listener, and
 * onPageSelected passes the new index to an optional OnExtraPageChangeListener.
 */
package com.ui.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages a fixed list of fragments in a ViewPager. The fragments stay added to the manager; only
 * their views enter and leave the pager.
 */
public class FragmentViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private List<Fragment> fragments;
	private FragmentManager fragmentManager;
	private OnExtraPageChangeListener onExtraPageChangeListener;

	public FragmentViewPagerAdapter(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
		this.fragments = fragments;
		this.fragmentManager = fragmentManager;
		viewPager.setAdapter(this);
		// This replaces any page listener set on the pager before. Other code learns of page
		// changes only through setOnExtraPageChangeListener.
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return view == o;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		// Each fragment is added once. Later visits reuse the view it already made.
		if (!fragment.isAdded()) {
			// Added without a container: the pager itself places the view below.
			fragmentManager.beginTransaction().add(fragment, fragment.getClass().getName()).commit();
			// Runs the add at once, so onCreateView has made the view before getView is read on
			// the next lines.
			fragmentManager.executePendingTransactions();
		}
		// Every fragment in the list must create a view in onCreateView, because the code below
		// uses it without checking.
		View view = fragment.getView();
		// A view that still has a parent is not added again; addView would throw for it.
		if (view.getParent() == null) {
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only the view leaves the pager. The fragment stays added and keeps its state for the
		// next instantiateItem.
		container.removeView((View) object);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		if (onExtraPageChangeListener != null) {
			onExtraPageChangeListener.onExtraPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	public void setOnExtraPageChangeListener(OnExtraPageChangeListener onExtraPageChangeListener) {
		this.onExtraPageChangeListener = onExtraPageChangeListener;
	}

	/**
	 * 页面切换时的回调
	 */
	public interface OnExtraPageChangeListener {
		void onExtraPageSelected(int i);
	}
}
