/*
 * Plain holder for one category's fields, filled through setters and read back through getters.
 * Nothing here fetches, checks or derives data. The total source count is kept apart from the
 * sources list and is not computed from its size.
 */
package com.ixnelin.muse.models;

import java.util.List;

/**
 * A source category from the server, with the sources and packages listed under it so far. The
 * lists stay null until set.
 */
public class CategoryModel
{

	private long id = -1;
	private String name = null;
	private String iconUrl = null;
	private List<SourceModel> sources = null;
	private List<SourceModel> newSources = null;
	private List<PackageModel> packages = null;
	private int totalSources = 0;

	//
	// Set and get methods
	//

	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getIconUrl()
	{
		return iconUrl;
	}
	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}
	public List<SourceModel> getSources()
	{
		return sources;
	}
	public void setSources(List<SourceModel> sources)
	{
		this.sources = sources;
	}
	public void addSource(SourceModel source)
	{
		// Appends to the list given to setSources, so setSources must be called first. While
		// sources is still null, this throws NullPointerException.
		sources.add(source);
	}
	public List<SourceModel> getNewSources()
	{
		return newSources;
	}
	public void setNewSources(List<SourceModel> newSources)
	{
		this.newSources = newSources;
	}
	public List<PackageModel> getPackages()
	{
		return packages;
	}
	public void setPackages(List<PackageModel> packages)
	{
		this.packages = packages;
	}
	public int countOfTotalSources()
	{
		// Gives the number stored by setCountOfTotalSources. It is not kept in step with
		// getSources(), so it can differ from that list's size.
		return totalSources;
	}
	public void setCountOfTotalSources(int totalSources)
	{
		this.totalSources = totalSources;
	}
}
