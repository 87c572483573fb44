/*
 * ORMLite entity for the standalonepackage table and the persisted form of a PackageModel. The
 * database generates packageId as the local key, while id holds the package's own id.
 * getPackageModel and setPackageModel convert between the two types. Both carry the same ten
 * fields and leave out packageId, useCount and the pages list; pages has no column in this table.
 * Column-name constants are public so queries can refer to them.
 */
package com.ixnelin.muse.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "standalonepackage")
public class StandalonePackageModel
{

	/**
	 * Local generated key, separate from id below; two rows with the same id would still get
	 * different packageId values.
	 */
	@DatabaseField(columnName = "package_id", generatedId = true)
	private long packageId;

	/**
	 * Column name for the non-key id, exposed for lookups by it.
	 */
	public static final String ID = "id";

	@DatabaseField(columnName = ID, canBeNull = false)
	private long id;

	@DatabaseField(columnName = "source_id", canBeNull = false)
	private long sourceId;

	public static final String PACKAGE_NAME = "package_name";

	@DatabaseField(columnName = PACKAGE_NAME, canBeNull = true)
	private String packageName;

	@DatabaseField(columnName = "description", canBeNull = true)
	private String description;

	@DatabaseField(columnName = "author", canBeNull = true)
	private String author;

	@DatabaseField(columnName = "title", canBeNull = true)
	private String title;

	/**
	 * Not annotated, so it is never loaded or saved with this row; it stays null until setPages is
	 * called.
	 */
	private List<PageModel> pages = null;

	// The package function ids
	@DatabaseField(columnName = "function_id", canBeNull = false, dataType = DataType.INTEGER)
	private int functionId = PACKAGE_FUNCTION_ID_DEFAULT;
	/**
	 * Reading the constant in the field initializer above is legal because it is a compile-time
	 * constant. Only 0, 2 and 5 are defined, though the int column itself accepts any value.
	 */
	public static final int PACKAGE_FUNCTION_ID_DEFAULT = 0;
	public static final int PACKAGE_FUNCTION_ID_SAVED = 2; // Saved packages
	public static final int PACKAGE_FUNCTION_ID_UNSAVED = 5; // Unsaved packages

	// Count of page images downloaded
	@DatabaseField(columnName = "count_of_page_images_downloaded", canBeNull = false, dataType = DataType.INTEGER)
	private int countOfPageImagesDownloaded = 0;

	// All page images are downloaded
	public static final String ALL_PAGE_IMAGES_DOWNLOADED = "all_page_images_downloaded";

	/**
	 * Stored alongside the count as its own column rather than derived from it, so code that
	 * updates one must keep the other consistent.
	 */
	@DatabaseField(columnName = ALL_PAGE_IMAGES_DOWNLOADED, canBeNull = false, dataType = DataType.BOOLEAN)
	private boolean allPageImagesDownloaded = false;

	/**
	 * Column name for the use counter. The counter starts at 0 and is not carried by either
	 * PackageModel conversion.
	 */
	public static final String USE_COUNT = "use_count";

	@DatabaseField(columnName = USE_COUNT, canBeNull = false)
	private int useCount = 0;

	/**
	 * Column name for the static flag.
	 */
	public static final String IS_STATIC_PACKAGE = "is_static";

	@DatabaseField(columnName = IS_STATIC_PACKAGE, canBeNull = false)
	private boolean isStaticPackage = false;

	//
	// Set and get methods
	//
	
	public long getPackageId()
	{
		return packageId;
	}
	public void setPackageId(long packageId)
	{
		this.packageId = packageId;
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
	/**
	 * Replaces the element at index rather than inserting. It needs pages to be non-null and index
	 * in range, otherwise it throws NullPointerException or IndexOutOfBoundsException.
	 */
	public void setPage(int index, PageModel pageModel)
	{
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
	public int getUseCount()
	{
		return useCount;
	}
	public void setUseCount(int useCount)
	{
		this.useCount = useCount;
	}
	
	/**
	 * Builds a new PackageModel from the ten persisted fields. packageId, useCount and pages are
	 * not carried over, so the returned model has none of them set by this method.
	 */
	public PackageModel getPackageModel()
	{
		PackageModel packageModel = new PackageModel();
		packageModel.setId(id);
		packageModel.setSourceId(sourceId);
		packageModel.setPackageName(packageName);
		packageModel.setDescription(description);
		packageModel.setAuthor(author);
		packageModel.setTitle(title);
		packageModel.setFunctionId(functionId);
		packageModel.setCountOfPageImagesDownloaded(countOfPageImagesDownloaded);
		packageModel.setAllPageImagesDownloaded(allPageImagesDownloaded);
		packageModel.setStaticPackage(isStaticPackage);
		
		return packageModel;
	}
	
	/**
	 * Overwrites the same ten fields from packageModel, which must be non-null. packageId,
	 * useCount and pages keep their current values, so an object loaded from the table keeps its
	 * generated key and use count.
	 */
	public void setPackageModel(PackageModel packageModel)
	{
		this.id = packageModel.getId();
		this.sourceId = packageModel.getSourceId();
		this.packageName = packageModel.getPackageName();
		this.description = packageModel.getDescription();
		this.author = packageModel.getAuthor();
		this.title = packageModel.getTitle();
		this.functionId = packageModel.getFunctionId();
		this.countOfPageImagesDownloaded = packageModel.getCountOfPageImagesDownloaded();
		this.allPageImagesDownloaded = packageModel.isAllPageImagesDownloaded();
		this.isStaticPackage = packageModel.isStaticPackage();
	}
	public boolean isStaticPackage()
	{
		return isStaticPackage;
	}
	public void setStaticPackage(boolean isStaticPackage)
	{
		this.isStaticPackage = isStaticPackage;
	}

}
