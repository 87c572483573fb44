package com.ixnelin.muse.holders.fragments;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Holds the grid's first visible position and the index of the page of packages loaded, for the
 * saved packages grid and the source profile grid, across activity recreation.
 */
public class MyProfileAllPackagesRetainedFragment extends Fragment
{

	int gridViewScrollStatePosition;
	int packageIndex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its fields, when the activity is recreated (e.g. rotation).
		setRetainInstance(true);
	}

	//
	// Set and get methods
	//

	public int getGridViewScrollStatePosition()
	{
		return gridViewScrollStatePosition;
	}
	public void setGridViewScrollStatePosition(int gridViewScrollStatePosition)
	{
		this.gridViewScrollStatePosition = gridViewScrollStatePosition;
	}
	public int getPackageIndex()
	{
		return packageIndex;
	}
	public void setPackageIndex(int packageIndex)
	{
		this.packageIndex = packageIndex;
	}
}
