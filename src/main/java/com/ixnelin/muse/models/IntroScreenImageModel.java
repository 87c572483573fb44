/*
 * Plain in-memory holder for one intro screen: its position index, an int page value and three
 * text lines, each text defaulting to an empty string rather than null. Besides the accessors, it
 * offers a partial copy from another instance.
 */
package com.ixnelin.muse.models;

public class IntroScreenImageModel
{

	private int index = 0;
	/**
	 * Stored under this name, but read and written through getIntroScreenPage and
	 * setIntroScreenPage.
	 */
	private int introScreenPageDrawable = 0;
	private String introScreenText = "";
	private String introScreenSubText = "";
	private String introScreenMiddleText = "";

	//
	// Set and get methods
	//
	
	public int getIndex()
	{
		return index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public int getIntroScreenPage()
	{
		return introScreenPageDrawable;
	}
	public void setIntroScreenPage(int introScreenPageDrawable)
	{
		this.introScreenPageDrawable = introScreenPageDrawable;
	}
	public String getIntroScreenText()
	{
		return introScreenText;
	}
	public void setIntroScreenText(String introScreenText)
	{
		this.introScreenText = introScreenText;
	}
	public String getIntroScreenSubText()
	{
		return introScreenSubText;
	}
	public void setIntroScreenSubText(String introScreenSubText)
	{
		this.introScreenSubText = introScreenSubText;
	}
	public String getIntroScreenMiddleText()
	{
		return introScreenMiddleText;
	}
	public void setIntroScreenMiddleText(String introScreenMiddleText)
	{
		this.introScreenMiddleText = introScreenMiddleText;
	}
	
	/**
	 * Copies only index, the page value and the main text, and throws NullPointerException when
	 * the argument is null. The sub text and middle text keep this object's current values, so a
	 * target holding "A"/"B" still holds them after the copy.
	 */
	public void setIntroScreenImageModel(IntroScreenImageModel introScreenImageModel)
	{
		this.index = introScreenImageModel.index;
		this.introScreenPageDrawable = introScreenImageModel.introScreenPageDrawable;
		this.introScreenText = introScreenImageModel.introScreenText;
	}
}
