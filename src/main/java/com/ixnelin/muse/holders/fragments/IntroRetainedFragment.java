package com.ixnelin.muse.holders.fragments;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Holds the checked page indicator of the intro walkthrough across activity recreation.
 */
public class IntroRetainedFragment extends Fragment
{

	int pageIndicatorCheckedPosition;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its field, when the activity is recreated (e.g. rotation).
		setRetainInstance(true);
	}

	//
	// Set and get methods
	//

	public int getPageIndicatorCheckedPosition()
	{
		return pageIndicatorCheckedPosition;
	}
	public void setPageIndicatorCheckedPosition(int pageIndicatorCheckedPosition)
	{
		this.pageIndicatorCheckedPosition = pageIndicatorCheckedPosition;
	}
}
