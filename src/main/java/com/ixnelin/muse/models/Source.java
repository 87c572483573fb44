/*
 * Describes a content source as parsed by Gson and as stored in the sources table. getThumbnailUrl
 * and getBackgroundUrl turn stored image paths into URLs on MuseApplication.PROFILE_HOST and drop
 * a leading /tmp/ prefix. hasThumbnail is true exactly when getThumbnailUrl gives a non-empty
 * string.
 */
package com.ixnelin.muse.models;

import android.util.Log;

import com.ixnelin.muse.application.MuseApplication;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Source implements Serializable {

	public static final String LOG_TAG = "Source";

	public static class DbFields {
		public static final String Id = "id";
		public static final String Name = "name";
		public static final String AboutMe = "about_me";
		public static final String Email = "email";
		public static final String Website = "website_url";
		public static final String Username = "username";
		public static final String CreatedAt = "created_at";
		public static final String UpdatedAt = "updated_at";
		public static final String Resolution = "resolution";
		public static final String IsActive = "is_active";
		/**
		 * Category.find joins sources to categories on this column when sources are included.
		 */
		public static final String CategoryId = "category_id";
	}

	public int id;
	public String name;
	@SerializedName("category_id")
	public int categoryId;
	@SerializedName("about_me")
	public String aboutMe;
	public String email;
	/**
	 * The JSON key is website, while the column is website_url.
	 */
	@SerializedName("website")
	public String websiteUrl;
	public String username;
	public String resolution;
	@SerializedName("is_active")
	public Boolean isActive;
	@SerializedName("number_of_packages")
	public int packages_count = 0;
	@SerializedName("number_of_followers")
	public int followers_count = 0;
	@SerializedName("number_of_views")
	public int views_count = 0;

	@SerializedName("packages")
	public ArrayList<MusePackage> packages = null;

	@SerializedName("profile_image")
	public String profileImage = null;
	@SerializedName("background_image")
	public String backgroundImage = null;
	@SerializedName("profile_image_url")
	public String profileImageUrl = "";
	
	/**
	 * Gson uses this no-arg constructor, so the defaults on the count and image fields hold when
	 * the JSON omits them.
	 */
	public Source(){}
	
	public Source(int id, String name, int categoryId){
		this.id = id;
		this.name = name;
		this.categoryId = categoryId;
	}
	
	/**
	 * Declaring id as INTEGER PRIMARY KEY makes it an alias of the SQLite rowid.
	 */
	public static String createTableSQL(){
		String sql =  "CREATE TABLE sources" +
				"(" + 
				DbFields.Id + 			" INTEGER PRIMARY KEY" + 
				", " + DbFields.Name + 			" TEXT" +
				", " + DbFields.AboutMe + 		" TEXT" +
				", " + DbFields.Email + 		" TEXT" +
				", " + DbFields.Website + 		" TEXT" +
				", " + DbFields.Username + 		" TEXT" +
				", " + DbFields.CreatedAt +		" INTEGER" +
				", " + DbFields.UpdatedAt + 	" INTEGER" +
				", " + DbFields.Resolution + 	" TEXT" +
				", " + DbFields.IsActive + 		" INTEGER" +
				", " + DbFields.CategoryId +	" INTEGER" +
				")";
		return sql;
	}
	
	public String getThumbnailUrl(){
		String thumbUrl = "";
		
		/*
		 * If the profile url is not null or empty, thats the source of the thumbnail,
		 * otherwise the url is built from the profile image; if neither is set
		 * the empty string is returned.
		 * */
		if(profileImageUrl != null && profileImageUrl.length() > 0){
			thumbUrl = profileImageUrl;
		} else if(profileImage != null && profileImage.length() > 0){
			String tmpThumbnail = profileImage;
			// Example: /tmp/abc becomes abc, so the URL is PROFILE_HOST followed by abc.jpg; a
			// path that already ends in .jpg, in any letter case, keeps that ending unchanged.
			if(tmpThumbnail.startsWith("/tmp/"))
				tmpThumbnail = tmpThumbnail.substring(5, tmpThumbnail.length());
			thumbUrl = MuseApplication.PROFILE_HOST + tmpThumbnail;

			// Add the .jpg extension when it's missing
			if (!thumbUrl.toLowerCase().endsWith(".jpg"))
				thumbUrl = thumbUrl + ".jpg";
		}
		
		Log.d(LOG_TAG, "the thumburl is: " + thumbUrl);
		
		return thumbUrl;
	}

	public boolean hasThumbnail(){
		return (profileImage != null && profileImage.length() > 0) || (profileImageUrl != null && profileImageUrl.length() >0);
	}

	public String getBackgroundUrl() {
		String thumbUrl = "";
		if (backgroundImage != null && backgroundImage.length() > 0) {
			String url = backgroundImage;
			if (url.startsWith("/tmp/"))
				url = url.substring(5, backgroundImage.length());
			// Unlike the thumbnail, .jpg is appended without a check, so /tmp/bg yields
			// PROFILE_HOST followed by bg.jpg; a null or empty path yields the empty string.
			thumbUrl = MuseApplication.PROFILE_HOST + url + ".jpg";
		}

		return thumbUrl;
	}

}
