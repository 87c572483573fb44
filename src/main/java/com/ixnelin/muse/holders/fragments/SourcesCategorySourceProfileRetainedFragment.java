package com.ixnelin.muse.holders.fragments;

/**
 * Holds the first visible position (as for the categories list) and the selected row of a
 * category's sources list across activity recreation.
 */
public class SourcesCategorySourceProfileRetainedFragment extends SourcesCategoriesRetainedFragment
{

	int selectedListViewItemPosition;

	//
	// Set and get methods
	//

	public int getSelectedListViewItemPosition()
	{
		return selectedListViewItemPosition;
	}
	public void setSelectedListViewItemPosition(int selectedListViewItemPosition)
	{
		this.selectedListViewItemPosition = selectedListViewItemPosition;
	}
}
