/*
 * Contract for fragments that can redraw their views and commit their data.
 */
package com.ui.fragment;

public interface FragmentInterface
{
	public void refreshViews();

	public boolean commitData();
}
