/*
 * ORMLite-mapped session record. Its key is set by the code through setId rather than generated,
 * so saving a session whose id is already in the table targets that row. Some stored columns have
 * only a setter here, and two have only a getter, so those values pass between callers and the
 * table in one direction only.
 */
package com.ixnelin.muse.models;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Row of the session table: the signed-in (or anonymous) user as the server returned it. id is
 * the server's user id and the row's key. The profile Bitmap has no DatabaseField, so it is not
 * stored and is null after a load.
 */
@DatabaseTable(tableName = "session")
public class SessionModel
{

	/**
	 * id = true makes this the primary key, which the code supplies. A model whose id was never
	 * set is keyed 0.
	 */
	@DatabaseField(columnName = "id", id = true)
	private long id;

	@DatabaseField(columnName = "token", canBeNull = true)
	private String token;

	@DatabaseField(columnName = "user_name", canBeNull = true)
	private String userName;

	@DatabaseField(columnName = "email", canBeNull = true)
	private String email;

	@DatabaseField(columnName = "name", canBeNull = true)
	private String name;

	// "User" for a registered user
	@DatabaseField(columnName = "user_type", canBeNull = true)
	private String userType;

	@DatabaseField(columnName = "dob", canBeNull = true)
	private String dob;

	@DatabaseField(columnName = "sex", canBeNull = true)
	private String sex;

	@DatabaseField(columnName = "profile_pic_url", canBeNull = true)
	private String profilePicUrl;

	/**
	 * BYTE_ARRAY keeps the picture bytes in the row itself. This class never decodes them into
	 * profilePicBitmapFile.
	 */
	@DatabaseField(columnName = "profile_pic_byte_file", dataType = DataType.BYTE_ARRAY, canBeNull = true)
	private byte[] profilePicByteFile;

	private Bitmap profilePicBitmapFile;

	@DatabaseField(columnName = "packages", canBeNull = true)
	private String packages;

	@DatabaseField(columnName = "website", canBeNull = true)
	private String website;

	/**
	 * canBeNull false matches the primitive field. A new model stores false until
	 * setCategoryExists(true) is called.
	 */
	@DatabaseField(columnName = "category_exists", canBeNull = false)
	private boolean categoryExists = false;

	// The Google or Facebook id of a social-media account
	@DatabaseField(columnName = "social_id", canBeNull = true)
	private String socialId;

	// 1 Google Plus, 2 Facebook
	@DatabaseField(columnName = "account_type", canBeNull = false)
	private int accountType = 0;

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
	public String getToken()
	{
		return token;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	public String getUserName()
	{
		return userName;
	}
	public void setUserName(String userName)
	{
		this.userName = userName;
	}
	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getUserType()
	{
		return userType;
	}
	public void setUserType(String userType)
	{
		this.userType = userType;
	}
	public String getDob()
	{
		return dob;
	}
	public void setDob(String dob)
	{
		this.dob = dob;
	}
	public String getSex()
	{
		return sex;
	}
	public void setSex(String sex)
	{
		this.sex = sex;
	}
	/**
	 * profilePicUrl, packages and website have no getters in this class. Callers can write them to
	 * the row, but they cannot read them back through the model.
	 */
	public void setProfilePicUrl(String profilePicUrl)
	{
		this.profilePicUrl = profilePicUrl;
	}
	public byte[] getProfilePicByteFile()
	{
		return profilePicByteFile;
	}
	public void setProfilePicByteFile(byte[] profilePicByteFile)
	{
		this.profilePicByteFile = profilePicByteFile;
	}
	/**
	 * Stays null after a load until a caller sets it, even when profilePicByteFile holds the
	 * picture.
	 */
	public Bitmap getProfilePicBitmapFile()
	{
		return profilePicBitmapFile;
	}
	public void setProfilePicBitmapFile(Bitmap profilePicBitmapFile)
	{
		this.profilePicBitmapFile = profilePicBitmapFile;
	}
	public void setPackages(String packages)
	{
		this.packages = packages;
	}
	public void setWebsite(String website)
	{
		this.website = website;
	}
	public boolean categoryExists()
	{
		return categoryExists;
	}
	public void setCategoryExists(boolean categoryExists)
	{
		this.categoryExists = categoryExists;
	}
	/**
	 * socialId and accountType have no setters here. Their values come only from a loaded row, and
	 * accountType otherwise keeps its default of 0.
	 */
	public String getSocialId()
	{
		return socialId;
	}
	public int getAccountType()
	{
		return accountType;
	}
}
