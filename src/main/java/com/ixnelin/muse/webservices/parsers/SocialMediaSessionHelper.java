/*
 * Builds a SessionModel from a social-media login response, with the same required and optional
 * fields as the normal session parser. Id, UserName, Email, Token and UsrType must be present, or
 * JSONException is thrown. The category-exists flag is read from CategoryExists when that key is
 * present, and otherwise left at whatever SessionModel holds by default.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Base64;

import com.ixnelin.muse.models.SessionModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaSessionHelper {
	public SessionModel parseSession(JSONObject responseJsonObject) throws JSONException
	{
		SessionModel session = new SessionModel();
		
		session.setId(responseJsonObject.getLong("Id"));
		session.setUserName(responseJsonObject.getString("UserName"));
		session.setEmail(responseJsonObject.getString("Email"));
		session.setToken(responseJsonObject.getString("Token"));
		session.setUserType(responseJsonObject.getString("UsrType"));
		
		if (responseJsonObject.has("ProfilePic"))
		{
			session.setProfilePicUrl(responseJsonObject.getString("ProfilePic"));
		}
		
		if (responseJsonObject.has("Picture"))
		{
			// The Picture value is Base64 text and is stored as decoded bytes.
			session.setProfilePicByteFile(Base64.decode(responseJsonObject.getString("Picture"), Base64.DEFAULT));
		}
		
		if (responseJsonObject.has("Name"))
		{
			session.setName(responseJsonObject.getString("Name"));
		}
		
		if (responseJsonObject.has("DOB"))
		{
			session.setDob(responseJsonObject.getString("DOB"));
		}
		
		if (responseJsonObject.has("Sex"))
		{
			session.setSex(responseJsonObject.getString("Sex"));
		}
		
		if (responseJsonObject.has("Packages"))
		{
			session.setPackages(responseJsonObject.getString("Packages"));
		}
		
		if (responseJsonObject.has("WebSite"))
		{
			session.setWebsite(responseJsonObject.getString("WebSite"));
		}
		
		if (responseJsonObject.has("Packages"))
		{
			session.setPackages(responseJsonObject.getString("Packages"));
		}
		
		if (responseJsonObject.has("CategoryExists"))
		{
			// getBoolean accepts a JSON boolean or the strings "true" and "false", and throws
			// JSONException for anything else.
			session.setCategoryExists(responseJsonObject.getBoolean("CategoryExists"));
		}
		
		return session;
	}
}
