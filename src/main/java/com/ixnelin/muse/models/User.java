/*
 * Holds a user's account state as parsed by Gson: the id, the auth token, the password and
 * anonymous flags, and the ids of followed categories, followed sources and saved packages, each
 * list starting empty.
 */
package com.ixnelin.muse.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class User{

	public int id;
	@SerializedName("authentication_token")
	public String authToken;
	public Boolean hasPassword;
	@Expose
	public Boolean isAnonymousUser;
	@SerializedName("categories_followed")
	public ArrayList<Integer> categoriesFollowed = new ArrayList<Integer>();
	@SerializedName("sources_followed")
	public ArrayList<Integer> sourcesFollowed = new ArrayList<Integer>();
	public ArrayList<Integer> packagesSaved = new ArrayList<Integer>();
	
}
