/*
 * ORMLite-mapped package record: each annotated field is one column of the package table, and
 * ORMLite reads and writes them directly. The local key packageId is assigned by the database on
 * insert and has no setter. Equality and hashing use only the server id, so a package not yet
 * inserted compares equal to its stored copy.
 */
package com.ixnelin.muse.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Row of the package table. package_id is the local generated key, and id is the server's
 * package id; two models are equal when their ids are. pages has no DatabaseField, so it is never
 * stored and is null after a load.
 */
@DatabaseTable(tableName = "package")
public class PackageModel
{

	/**
	 * generatedId makes the database assign this on insert, so it stays 0 on a model that has not
	 * been stored yet.
	 */
	@DatabaseField(columnName = "package_id", generatedId = true)
	private long packageId;

	/**
	 * canBeNull false on a primitive long only rules out a null column. An id that was never set
	 * is stored as 0.
	 */
	@DatabaseField(columnName = "id", canBeNull = false)
	private long id;

	@DatabaseField(columnName = "source_id", canBeNull = false)
	private long sourceId;

	// The id of the package's author (the source that published it)
	@DatabaseField(columnName = "author_id", canBeNull = false)
	private long authorId;

	@DatabaseField(columnName = "package_name", canBeNull = true)
	private String packageName;

	@DatabaseField(columnName = "description", canBeNull = true)
	private String description;

	@DatabaseField(columnName = "author", canBeNull = true)
	private String author;

	@DatabaseField(columnName = "title", canBeNull = true)
	private String title;

	private List<PageModel> pages = null;

	// The package function id: 0 default, 2 saved, 5 unsaved
	@DatabaseField(columnName = "function_id", canBeNull = false, dataType = DataType.INTEGER)
	private int functionId = 0;

	/**
	 * Kept next to allPageImagesDownloaded, but this class does not derive one from the other.
	 * Callers set each of them.
	 */
	@DatabaseField(columnName = "count_of_page_images_downloaded", canBeNull = false, dataType = DataType.INTEGER)
	private int countOfPageImagesDownloaded = 0;

	@DatabaseField(columnName = "all_page_images_downloaded", canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean allPageImagesDownloaded = false;

	@DatabaseField(columnName = "is_static", canBeNull = false)
	private boolean isStaticPackage = false;

	//
	// Set and get methods
	//

	public long getPackageId()
	{
		return packageId;
	}
	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public long getSourceId()
	{
		return sourceId;
	}
	public void setSourceId(long sourceId)
	{
		this.sourceId = sourceId;
	}
	public long getAuthorId()
	{
		return authorId;
	}
	public void setAuthorId(long authorId)
	{
		this.authorId = authorId;
	}
	public String getPackageName()
	{
		return packageName;
	}
	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}
	public List<PageModel> getPages()
	{
		return pages;
	}
	public void setPages(List<PageModel> pages)
	{
		this.pages = pages;
	}
	public void setPage(int index, PageModel pageModel)
	{
		// Replaces an existing entry, so pages must have been set and index must be below its
		// size. Otherwise this throws NullPointerException or IndexOutOfBoundsException.
		pages.set(index, pageModel);
	}
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getAuthor()
	{
		return author;
	}
	public void setAuthor(String author)
	{
		this.author = author;
	}
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	public int getFunctionId()
	{
		return functionId;
	}
	public void setFunctionId(int functionId)
	{
		this.functionId = functionId;
	}
	public int getCountOfPageImagesDownloaded()
	{
		return countOfPageImagesDownloaded;
	}
	public void setCountOfPageImagesDownloaded(int countOfPageImagesDownloaded)
	{
		this.countOfPageImagesDownloaded = countOfPageImagesDownloaded;
	}
	public boolean isAllPageImagesDownloaded()
	{
		return allPageImagesDownloaded;
	}
	public void setAllPageImagesDownloaded(boolean allPageImagesDownloaded)
	{
		this.allPageImagesDownloaded = allPageImagesDownloaded;
	}
	public boolean isStaticPackage()
	{
		return isStaticPackage;
	}
	public void setStaticPackage(boolean isStaticPackage)
	{
		this.isStaticPackage = isStaticPackage;
	}

	@Override
	public boolean equals(Object other)
	{
		// Only id is compared, so two rows with different packageId but the same server id are
		// equal. instanceof makes null and other types unequal.
		return other instanceof PackageModel && ((PackageModel) other).id == id;
	}
	@Override
	public int hashCode()
	{
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves; for example, id 5
		// gives 5. This agrees with equals, because both use only id.
		return (int) (id ^ (id >>> 32));
	}
}
