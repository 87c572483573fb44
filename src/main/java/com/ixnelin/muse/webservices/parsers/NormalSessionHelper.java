/*
 * Builds a SessionModel from a normal login or sign-up response. Id, UserName, Email, Token and
 * UsrType are required, and getLong or getString throws JSONException when one is missing; every
 * other field is set only when its key is present. The Picture value arrives Base64-encoded and is
 * stored as decoded bytes. The category-exists flag is not read from the response but derived from
 * the signUp argument.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Base64;

import com.ixnelin.muse.models.SessionModel;

import org.json.JSONException;
import org.json.JSONObject;

public class NormalSessionHelper {
	public SessionModel parseSession(JSONObject responseJsonObject, boolean signUp) throws JSONException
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
			// Base64.DEFAULT decodes standard Base64 and tolerates line breaks in the encoded
			// string.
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
		
		// A sign-up yields false and a login yields true.
		session.setCategoryExists(!signUp);
		
		return session;
	}
}
