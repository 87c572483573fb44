/*
 * A UI-less holder fragment that keeps a source list screen's state across activity recreation.
 * Because onCreate calls setRetainInstance(true), the same instance and its fields outlive a
 * rotation. The fields are the selected row, the scroll position, whether a reload message is
 * shown and its text, and whether the first web service call has finished. A hosting screen writes
 * these through the setters and reads them back after it is rebuilt.
 */
package com.ixnelin.muse.holders.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public class SourceAllFragmentRetainedFragment extends Fragment
{

	/**
	 * Package-private like the other fields, so same-package code can bypass the accessors; until
	 * set this holds 0, each boolean holds false and the message is null.
	 */
	int selectedListViewItemPosition;
	int listViewScrolledPosition;
	boolean isReloadTextShown;
	String reloadErrorMessage;
	boolean initialWebserviceCallCompleted;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without retaining, a rotation would build a fresh fragment and every field would fall
		// back to 0, false or null.
		setRetainInstance(true);
	}

	/**
	 * Only delegates to the superclass; attaching to a new activity leaves the stored state
	 * untouched.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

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
	public int getListViewScrolledPosition()
	{
		return listViewScrolledPosition;
	}
	public void setListViewScrolledPosition(int listViewScrolledPosition)
	{
		this.listViewScrolledPosition = listViewScrolledPosition;
	}
	public boolean isReloadTextShown()
	{
		return isReloadTextShown;
	}
	public void setReloadTextShown(boolean isReloadTextShown)
	{
		this.isReloadTextShown = isReloadTextShown;
	}
	public String getReloadErrorMessage()
	{
		return reloadErrorMessage;
	}
	public void setReloadErrorMessage(String reloadErrorMessage)
	{
		this.reloadErrorMessage = reloadErrorMessage;
	}
	public boolean isInitialWebserviceCallCompleted()
	{
		return initialWebserviceCallCompleted;
	}
	public void setInitialWebserviceCallCompleted(boolean initialWebserviceCallCompleted)
	{
		this.initialWebserviceCallCompleted = initialWebserviceCallCompleted;
	}
}
