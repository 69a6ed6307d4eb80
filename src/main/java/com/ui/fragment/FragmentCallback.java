/*
 * Lets a fragment report an event type and a bundle to its host.
 */
package com.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface FragmentCallback
{
	public void onFragmentCallback(Fragment fragment, int evtType, Bundle bundle);
}
