/*
 * Applies the server reply to a package action: if the JSON reply has an "error" key its text is
 * returned, otherwise the package's new function id is written into each cached copy of that
 * package. Three passes walk the lists kept by the SourcesHolder singleton: all sources, the
 * sources of the category at SourceCategoryHolder's position, and the searched sources. Each pass
 * finds every package with the given id, so all three lists end up with the same function id. A
 * null return means no error was reported.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SourceModel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePackageActionParser {

    /**
     * Used when there is no package to change: it only pulls out the error text, and returns null
     * when the reply has no "error" key.
     */
    public String parseAndStoreResponse(JSONObject responseJsonObject) throws JSONException, Exception {
        String errorMessage = null;
        if(isInvalidResponse(responseJsonObject))    errorMessage = responseJsonObject.getString("error");

        return errorMessage;
    }

    /**
     * The lists change only when there is no "error" key, in the order all, category, searched.
     * Each pass catches its own exceptions, so a failure while walking one list does not stop the
     * next pass.
     */
    public String parseAndStoreResponse(JSONObject responseJsonObject, long packageId, int functionId) throws JSONException, Exception {
        String errorMessage = null;

        if(isInvalidResponse(responseJsonObject)) {
            errorMessage = responseJsonObject.getString("error");
        }
        else {
            updateAllSourcesList(packageId, functionId);
            updateSourcesByCategoryList(packageId, functionId);
            updateSourcesSearchedList(packageId, functionId);
        }

        return errorMessage;
    }

    /**
     * Only the presence of the key counts. Its value is never checked, so an "error" key holding
     * any value marks the reply as failed.
     */
    private boolean isInvalidResponse(JSONObject responseJsonObject) throws JSONException {
        return responseJsonObject.has("error") ? true : false;
    }


    private void updateAllSourcesList(long packageId, int functionId){
        try {
            // If the holder returns a null list, nothing is changed.
            List<SourceModel> allSourcesList = SourcesHolder.getInstance().getAllSources();

            if(allSourcesList != null){
                for(int i=0; i<allSourcesList.size(); i++){
                    List<PackageModel> packagesList = (allSourcesList.get(i)).getPackages();
                    if(packagesList != null) {
                        for (int j=0; j<packagesList.size(); j++){
                            PackageModel packageModel = packagesList.get(j);
                            if(packageModel != null){
                                // The loops never break, so every match is updated. If the same
                                // package id sits under two sources, both copies get the new
                                // function id.
                                if(packageId == packageModel.getId()){
                                    packageModel.setFunctionId(functionId);
                                    // Fetches the list from the holder again and writes the
                                    // changed model back at the same index j.
                                    SourcesHolder.getInstance().getAllSources().get(i).getPackages().set(j, packageModel);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){}
    }

    private void updateSourcesByCategoryList(long packageId, int functionId){
        try {
            // The category pass runs only for a position of zero or more. For example, a position
            // of -1 skips it and leaves the category list as it is.
            int position = SourceCategoryHolder.getInstance().getPosition();
            if(position >=0)    {
                List<SourceModel> categorySourcesList = SourcesHolder.getInstance().getSourcesByCategory(position);

                if(categorySourcesList != null){
                    for(int i=0; i<categorySourcesList.size(); i++){
                        List<PackageModel> packagesList = (categorySourcesList.get(i)).getPackages();
                        if(packagesList != null) {
                            for (int j = 0; j < packagesList.size(); j++) {
                                PackageModel packageModel = packagesList.get(j);
                                if(packageModel != null){
                                    if(packageId == packageModel.getId()){
                                        packageModel.setFunctionId(functionId);
                                        // Looks up the category list again with the same position
                                        // and stores the changed model at index j.
                                        SourcesHolder.getInstance().getSourcesByCategory(position).get(i).getPackages().set(j, packageModel);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){}
    }


    private void updateSourcesSearchedList(long packageId, int functionId) {
        try {
            // The search pass follows the same rules: a null list or null entries are skipped, and
            // every package with a matching id is updated.
            List<SourceModel> sourcesSearchedList = SourcesHolder.getInstance().getSearchedSources();

            if(sourcesSearchedList != null){
                for (int i = 0; i < sourcesSearchedList.size(); i++) {
                    List<PackageModel> packagesList = (sourcesSearchedList.get(i)).getPackages();
                    if(packagesList != null) {
                        for (int j = 0; j < packagesList.size(); j++) {
                            PackageModel packageModel = packagesList.get(j);
                            if(packageModel != null) {
                                if(packageId == packageModel.getId()){
                                    packageModel.setFunctionId(functionId);
                                    SourcesHolder.getInstance().getSearchedSources().get(i).getPackages().set(j, packageModel);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e){}
    }
}
