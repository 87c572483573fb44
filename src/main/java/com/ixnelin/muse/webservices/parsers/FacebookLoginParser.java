/*
 * Handles a Facebook login reply. On success it copies the parsed session fields into the caller's
 * SessionModel, publishes that model through ApplnSessionHolder and, for "User" accounts, saves it
 * with ORMLite; otherwise it returns a message. A null return means success.
 */
package com.ixnelin.muse.webservices.parsers;

import android.util.Log;

import com.ixnelin.muse.R;
import com.ixnelin.muse.database.DatabaseHelper;
import com.ixnelin.muse.holders.ApplnSessionHolder;
import com.ixnelin.muse.models.SessionModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginParser
{
    public FacebookLoginParser()
    {

    }

    public String parseAndStoreResponse(JSONObject responseJsonObject, SessionModel session) throws JSONException, Exception
    {
        String errorMessage = null;

        // Only Id and Token are required here, so a reply with both counts as success even if it
        // also has "error".
        if(isValidResponse(responseJsonObject))
        {
            SocialMediaSessionHelper socialMediaSessionHelper = new SocialMediaSessionHelper();
            SessionModel newSession = socialMediaSessionHelper.parseSession(responseJsonObject);

            // Only id, token, date of birth, sex and the category flag are copied; every other
            // field of the caller's session, including the user type tested below, keeps its prior
            // value.
            session.setId(newSession.getId());
            session.setToken(newSession.getToken());
            session.setDob(newSession.getDob());
            session.setSex(newSession.getSex());
            session.setCategoryExists(newSession.categoryExists());

            // The holder is updated before the database write, so the in-memory session is current
            // even if saving fails.
            ApplnSessionHolder.getInstance().setSession(session);

            // getUserType() must be non-null here or equals throws NullPointerException.
            if(session.getUserType().equals("User"))
            {
                DatabaseHelper databaseHelper = null;
                try
                {
                    databaseHelper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
                    Dao<SessionModel, Object> sessionDao = databaseHelper.getDao(SessionModel.class);

                    // createOrUpdate inserts the row, or updates the existing one with the same
                    // id.
                    sessionDao.createOrUpdate(session);

                    if(sessionDao != null)
                    {
                        sessionDao.clearObjectCache();
                        sessionDao.closeLastIterator();
                    }
                }
                catch(SQLException e)
                {
                    // A failed save is only logged; the method still returns null, so the caller
                    // sees success.
                    Log.e("SQLException - Session", ""+e.getMessage());
                }
                finally
                {
                    if(databaseHelper != null)
                    {
                        // The helper is released only when it was actually obtained, keeping
                        // OpenHelperManager's acquire and release calls paired.
                        OpenHelperManager.releaseHelper();
                    }
                }
            }
        }
        else if(isInvalidResponse(responseJsonObject))
        {
            errorMessage = responseJsonObject.getString("error");
        }
        else
        {
            errorMessage = ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
        }

        return errorMessage;
    }

    private boolean isValidResponse(JSONObject responseJsonObject)
    {
        boolean isValidResponse = false;

        if(responseJsonObject.has("Id") && responseJsonObject.has("Token"))
        {
            isValidResponse = true;
        }

        return isValidResponse;
    }

    private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException
    {
        boolean isInvalidResponse = false;

        if(responseJsonObject.has("error"))
        {
            isInvalidResponse = true;
        }

        return isInvalidResponse;
    }
}
