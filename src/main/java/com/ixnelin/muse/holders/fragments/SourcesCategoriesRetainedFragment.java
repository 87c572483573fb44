package com.ixnelin.muse.holders.fragments;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Holds the categories list's first visible position across activity recreation.
 */
public class SourcesCategoriesRetainedFragment extends Fragment
{

	int listViewScrollStatePosition;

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

	public int getListViewScrollStatePosition()
	{
		return listViewScrollStatePosition;
	}
	public void setListViewScrollStatePosition(int listViewScrollStatePosition)
	{
		this.listViewScrollStatePosition = listViewScrollStatePosition;
	}
}
