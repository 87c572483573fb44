/*
 * Turns the reply to a profile picture upload into a result: it returns the value of the "error"
 * key when the key is present, and null otherwise.
 */
package com.ixnelin.muse.webservices.parsers;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadProfilePicParser {

    public String parseAndStoreResponse(JSONObject responseJsonObject) throws JSONException, Exception {
        String errorMessage = null;
        if(isInvalidResponse(responseJsonObject))  errorMessage = responseJsonObject.getString("error");

        return errorMessage;
    }

    private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException {
        return responseJsonObject.has("error") ? true : false;
    }
}
