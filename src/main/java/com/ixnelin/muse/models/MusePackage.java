/*
 * Describes one package: Gson fills it from the JSON keys named in SerializedName, and the
 * packages table stores it under the DbFields column names. Equality and hashing rest on id alone,
 * and an Integer holding the same id also counts as equal.
 */
package com.ixnelin.muse.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class MusePackage implements Serializable {

	public int id;
	public String title;
	@SerializedName("pkg_text")
	public String description;
	public String author;
	@SerializedName("pkg_name")
	public String packageName;
	@SerializedName("created")
	public Date createdAt;
	@SerializedName("last_updated")
	public Date updatedAt;
	@SerializedName("source_id")
	public int sourceId;
	
	@SerializedName("url")
	public String url;
	/**
	 * Holds image URLs by size; imageUrl reads the original key and thumbnailImageUrl the
	 * thumbnail key, and each returns null when the map or the key is missing.
	 */
	public Map<String, String> images;

	@SerializedName("source_name")
	public String sourceName = "";
	@SerializedName("source_profile_image_url")
	public String sourceProfileImageUrl = "";
	
	/**
	 * Has no SerializedName, so Gson matches the JSON key isDefault.
	 */
	public boolean isDefault = false;

	@SerializedName("products")
	public ArrayList<Product> products = null;
	
	public static class DbFields {
		public static final String Id = "id";
		public static final String Title = "title";
		public static final String Description = "description";
		public static final String Author = "author";
		public static final String PackageName = "package_name";
		public static final String CreatedAt = "created_at";
		public static final String UpdatedAt = "updated_at";
		public static final String SourceId = "source_id";
	}
	
	/**
	 * Category.createPackage passes its own category id here as sourceId.
	 */
	public MusePackage(int id, String title, int sourceId) {
		this.id = id;
		this.title = title;
		this.sourceId = sourceId;
	}
	
	private boolean isLegacy() {
		/*
		* Packages whose source id is at most 450 or at least 10000001 are legacy.
		* */
		boolean isLegacy = false;

		// Example: 450 and 10000001 are legacy, while 451 through 10000000 are not.
		if (sourceId <= 450 || sourceId >= 10000001)
			isLegacy = true;

		return isLegacy;

	}
	
	public String imageUrl(){
		if(images != null && images.containsKey("original"))
			return images.get("original");
		
		return null;
	}
	
	public String thumbnailImageUrl(){
		if(images != null && images.containsKey("thumbnail"))
			return images.get("thumbnail");
		
		return null;		
	}
	
	public static String createTableSQL(){
		return "CREATE TABLE packages(" +
			      DbFields.Id 	   		+ " INTEGER PRIMARY KEY" +
			    ", " + DbFields.Title       + " TEXT" +
			    ", " + DbFields.Description + " TEXT" +
			    ", " + DbFields.Author      + " TEXT" +
			    ", " + DbFields.PackageName + " TEXT" +
			    ", " + DbFields.CreatedAt   + " INTEGER" +
			    ", " + DbFields.UpdatedAt   + " INTEGER" +
			    ", " + DbFields.SourceId    + " INTEGER" +
			  		")";
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof MusePackage){
			return ((MusePackage) o).id == id;
		}else if(o instanceof Integer){
			// The Integer is unboxed and compared by value, so pkg.equals(7) is true when id is 7.
			return ((Integer) o) == id;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Returning id keeps hashCode consistent with equality between packages.
		return id;
	}

}
