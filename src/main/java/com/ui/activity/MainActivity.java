/*
 * Entry activity that adds nothing to SplashActivity; its onCreate only calls the superclass.
 */
package com.ui.activity;

import android.os.Bundle;

/**
 * Main Activity
 */
public class MainActivity extends SplashActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{ 
		super.onCreate(savedInstanceState); 
	} 
}
