/*
 * Holds one product listed in a package; Gson fills it, mapping snake_case JSON keys onto fields
 * through SerializedName.
 */
package com.ixnelin.muse.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {

	public int id;
	
	@SerializedName("link_id")
	public String linkId; 
	public String title;
	public String url;
	@SerializedName("original_url")
	public String originalUrl;
	public String price;
	public String status;
	@SerializedName("image_url")
	public String imageUrl;
	public String description;
}
