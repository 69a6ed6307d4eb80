/*
 * Switches fragments inside one container by hiding the current one and then showing or adding the
 * next. Each fragment is keyed by its class name as tag, so the manager holds at most one instance
 * of each class under that tag.
 */
package com.ui.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {

	/**
	 * Shows the fragment of class `to` in containerId, hiding `from`. The target is found by its
	 * class name as tag, or made and added with that tag; args go only to a newly made one. The
	 * transaction runs at once, so the returned fragment has its views when the activity is
	 * started.
	 */
	public static Fragment switchFragment(FragmentManager fm, int containerId, Fragment from,
			Class<? extends Fragment> to, Bundle args, boolean addToBackStack) {
		String tag = to.getName();
		Fragment target = fm.findFragmentByTag(tag);
		if (target == null) {
			try {
				target = to.newInstance();
			} catch (InstantiationException e) {
				// The fragment class needs a public no-argument constructor. Without one,
				// newInstance fails and the switch throws.
				throw new RuntimeException("Unable to instantiate fragment " + tag, e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Unable to instantiate fragment " + tag, e);
			}
			if (args != null) {
				target.setArguments(args);
			}
		}

		FragmentTransaction ft = fm.beginTransaction();
		// from equals target when switching to the fragment already shown. Hiding it then would
		// leave nothing visible.
		if (from != null && from != target) {
			ft.hide(from);
		}
		if (!target.isAdded()) {
			ft.add(containerId, target, tag);
		} else {
			ft.show(target);
		}
		if (addToBackStack) {
			// The back stack entry is named by the tag, so popping by that name undoes this
			// switch.
			ft.addToBackStack(tag);
		}
		ft.commit();
		fm.executePendingTransactions();
		return target;
	}
}
