/*
 * Handles the reply to a profile update. A reply with "Id", "Token" and "UsrType" is parsed into a
 * session model. Its user name, name, email, sex and date of birth are copied into the session
 * held by ApplnSessionHolder, and that session is saved through an ORMLite DAO. A reply with an
 * "error" key returns that text, and any other reply returns the localized unable-to-connect
 * string. A null return means the update succeeded.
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

public class UpdateProfileParser {

    public String parseAndStoreResponse(JSONObject responseJsonObject) throws JSONException, Exception {
        String errorMessage = null;

        if(isValidResponse(responseJsonObject)){
            SocialMediaSessionHelper sessionHelper = new SocialMediaSessionHelper();
            SessionModel sessionModel = sessionHelper.parseSession(responseJsonObject);

            SessionModel applnSessionModel = ApplnSessionHolder.getInstance().getSession();
            // Only these five fields are copied from the parsed reply. Every other field of the
            // held session keeps its current value.
            applnSessionModel.setUserName(sessionModel.getUserName());
            applnSessionModel.setName(sessionModel.getName());
            applnSessionModel.setEmail(sessionModel.getEmail());
            applnSessionModel.setSex(sessionModel.getSex());
            applnSessionModel.setDob(sessionModel.getDob());

            // A helper taken from OpenHelperManager is paired with releaseHelper in the finally
            // block. The helper is released whether the database update succeeds or throws.
            DatabaseHelper helper = OpenHelperManager.getHelper(ApplicationContextProvider.getContext(), DatabaseHelper.class);
            try {
                Dao<SessionModel, Object> sessionDao = helper.getDao(SessionModel.class);
                sessionDao.update(applnSessionModel);
                if(sessionDao!=null) {
                    // Clears the DAO's object cache so later reads build session objects from the
                    // stored row.
                    sessionDao.clearObjectCache();
                    sessionDao.closeLastIterator();
                }
            }
            catch (SQLException e){
                // SQL failures are only logged. errorMessage stays null, so the caller gets the
                // same result as on success.
                Log.e("SQLException - Session", "" + e.getMessage());
            }
            finally {
                OpenHelperManager.releaseHelper();
            }
        }
        else if(isInvalidResponse(responseJsonObject))  errorMessage = responseJsonObject.getString("error");
        else errorMessage = ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);

        return errorMessage;
    }

    /**
     * All three keys must be present. This check runs before the error check, so a reply that has
     * these keys and also "error" is treated as success.
     */
    private boolean isValidResponse(JSONObject responseJsonObject){
        return (responseJsonObject.has("Id") && responseJsonObject.has("Token") &&
                responseJsonObject.has("UsrType")) ? true : false;
    }

    private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException {
        return responseJsonObject.has("error") ? true : false;
    }
}
