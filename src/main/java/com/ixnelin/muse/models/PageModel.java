package com.ixnelin.muse.models;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the page table. page_id is the local generated key and differs from id. The two Bitmap
 * fields have no DatabaseField, so they are not stored and are null after a load.
 */
@DatabaseTable(tableName = "page")
public class PageModel
{

	// The primary key of pages in the client database
	@DatabaseField(columnName = "page_id", generatedId = true)
	private long pageId;

	// The id of the page
	@DatabaseField(columnName = "id", canBeNull = false)
	private long id;

	// The package id of the pages
	@DatabaseField(columnName = "package_id", canBeNull = false)
	private long packageId;

	// The file name of the page file
	@DatabaseField(columnName = "name", canBeNull = false)
	private String name;

	// The CDN url of the page image file
	@DatabaseField(columnName = "CDNUrl", canBeNull = false)
	private String cdnUrl;

	// The type of the page image file
	@DatabaseField(columnName = "type", canBeNull = false)
	private String type;

	// The content type of the page image file
	@DatabaseField(columnName = "content_type", canBeNull = true)
	private String contentType;

	// The name of the thumbnail file
	@DatabaseField(columnName = "thumbnail", canBeNull = true)
	private String thumbnail;

	// The CDN url of the thumbnail file
	@DatabaseField(columnName = "TNCDNUrl", canBeNull = false)
	private String thumbnailCdnUrl;

	// The byte array of the image file
	@DatabaseField(columnName = "image_byte_file", dataType = DataType.BYTE_ARRAY, canBeNull = true)
	private byte[] imageByteFile;

	// The byte array of the thumbnail file
	@DatabaseField(columnName = "thumbnail_byte_file", dataType = DataType.BYTE_ARRAY, canBeNull = true)
	private byte[] thumbnailByteFile;

	// The names of the page model database columns
	public static final String ID = "id";
	/**
	 * These must match the columnName values above. Renaming a column without its constant breaks
	 * any query built on the constant.
	 */
	public static final String PACKAGE_ID = "package_id";
	public static final String NAME = "name";
	public static final String TYPE = "type";

	// The page types
	public static final String TYPE_COVER = "COVER";
	/**
	 * Expected values for the type column. The column itself accepts any non-null string.
	 */
	public static final String TYPE_ALT = "ALT";
	public static final String TYPE_SECONDARY = "SECONDARY";

	// The content types for the images and thumbnails of the pages
	public static final String CONTENT_TYPE_JPEG = "image/jpeg";
	public static final String CONTENT_TYPE_PNG = "image/png";
	public static final String CONTENT_TYPE_GIF = "image/gif";

	// The extensions for the images and thumbnails of the pages
	public static final String EXT_JPEG = ".jpeg";
	/**
	 * Extensions matching the content types above, in the same order.
	 */
	public static final String EXT_PNG = ".png";
	public static final String EXT_GIF = ".gif";

	// The Bitmap object of the image file
	private Bitmap imageBitmapFile = null;

	// The Bitmap object of the thumbnail file
	private Bitmap thumbnailBitmapFile = null;
	
	//
	// Set and get methods
	//
	
	public long getPageId()
	{
		// There is no setter. The database assigns page_id on insert.
		return pageId;
	}
	public long getId()
	{
		return id;
	}
	public void setId(long id)
	{
		this.id = id;
	}
	public long getPackageId()
	{
		return packageId;
	}
	public void setPackageId(long packageId)
	{
		this.packageId = packageId;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getCdnUrl()
	{
		return cdnUrl;
	}
	public void setCdnUrl(String cdnUrl)
	{
		this.cdnUrl = cdnUrl;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	public String getContentType()
	{
		return contentType;
	}
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	public String getThumbnail()
	{
		return thumbnail;
	}
	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	public String getThumbnailCdnUrl()
	{
		return thumbnailCdnUrl;
	}
	public void setThumbnailCdnUrl(String thumbnailCdnUrl)
	{
		this.thumbnailCdnUrl = thumbnailCdnUrl;
	}
	public byte[] getImageByteFile()
	{
		return imageByteFile;
	}
	/**
	 * The array is stored by reference, not copied. Changing it later also changes this model.
	 */
	public void setImageByteFile(byte[] imageByteFile)
	{
		this.imageByteFile = imageByteFile;
	}
	public Bitmap getImageBitmapFile()
	{
		return imageBitmapFile;
	}
	/**
	 * Memory only. It is lost whenever the page is reloaded from the database.
	 */
	public void setImageBitmapFile(Bitmap imageBitmapFile)
	{
		this.imageBitmapFile = imageBitmapFile;
	}
	public byte[] getThumbnailByteFile()
	{
		return thumbnailByteFile;
	}
	public void setThumbnailByteFile(byte[] thumbnailByteFile)
	{
		this.thumbnailByteFile = thumbnailByteFile;
	}
	public Bitmap getThumbnailBitmapFile()
	{
		return thumbnailBitmapFile;
	}
	public void setThumbnailBitmapFile(Bitmap thumbnailBitmapFile)
	{
		this.thumbnailBitmapFile = thumbnailBitmapFile;
	}
}
