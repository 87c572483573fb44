/*
 * Classifies a change-password reply: a null return means success, and any other return is a
 * message to show.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.R;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordParser
{
    public ChangePasswordParser()
    {

    }

    public String parseAndStoreResponse(JSONObject responseJsonObject) throws JSONException, Exception
    {
        String errorMessage = null;

        // Success is checked first, so a reply carrying Id, Token and UsrType counts as success
        // even if it also holds "error"; nothing from a successful reply is kept.
        if(isValidResponse(responseJsonObject))
        {
        }
        else if(isInvalidResponse(responseJsonObject))
        {
            errorMessage = responseJsonObject.getString("error");
        }
        else
        {
            // Neither the success keys nor "error" were found, so the generic unable-to-connect
            // text from resources is returned.
            errorMessage = ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
        }

        return errorMessage;
    }

    private boolean isValidResponse(JSONObject responseJsonObject)
    {
        boolean isValidResponse = false;

        if(responseJsonObject.has("Id") && responseJsonObject.has("Token") && responseJsonObject.has("UsrType"))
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
