package com.ixnelin.muse.holders.fragments;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Retained across LoginActivity's recreation. The login screen keeps no state in it yet, so
 * clearing it leaves nothing behind.
 */
public class LoginRetainedFragment extends Fragment
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance when the activity is recreated (e.g. rotation).
		setRetainInstance(true);
	}

	public void clearData()
	{
	}
}
