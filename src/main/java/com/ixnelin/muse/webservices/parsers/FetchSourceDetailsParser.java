/*
 * Merges a source-details reply into a source already held in memory. The source type in
 * SourceHolder chooses where that source lives: the profile's own source, the all-sources list, a
 * per-category list, or search results, with SourceHolder's position (and SourceCategoryHolder's
 * for categories) as the index. The detail fields are copied onto that entry, which becomes
 * SourceHolder's current source, is written back at the same index and is marked as downloaded.
 * Returns null on success, otherwise a message.
 */
package com.ixnelin.muse.webservices.parsers;

import com.ixnelin.muse.R;
import com.ixnelin.muse.holders.SourceCategoryHolder;
import com.ixnelin.muse.holders.SourceHolder;
import com.ixnelin.muse.holders.SourceProfilePicHolder;
import com.ixnelin.muse.holders.SourcesHolder;
import com.ixnelin.muse.models.SourceModel;
import com.ixnelin.muse.utils.ApplicationContextProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchSourceDetailsParser
{
    /**
     * Refreshed from SourceHolder at the start of each parse, so it reflects the type current for
     * that call.
     */
    private String sourceType = null;

    public String parseResponse(JSONObject responseJsonObject) throws JSONException, Exception
    {
        String responseMessage = null;
        sourceType = SourceHolder.getInstance().getSourceType();

        // The error key is tested before "Id", so a reply holding both is treated as an error.
        if(isInvalidResponse(responseJsonObject))
        {
            responseMessage = responseJsonObject.getString("error");
        }
        else if(isValidResponse(responseJsonObject))
        {
            SourceHelper sourceHelper = new SourceHelper();
            // Parsed into a separate model so only the fields copied below reach the stored entry.
            SourceModel newSource = sourceHelper.parseSource(responseJsonObject, false);
            SourceModel exactSource = null;

            if(sourceType.equals("MYPROFILE_ALL"))
            {
                exactSource = SourceHolder.getInstance().getSource();

                // For the profile's own source the user name is also refreshed; list entries keep
                // theirs.
                exactSource.setUserName(newSource.getUserName());
            }
            else if(sourceType.equals("ALL"))
            {
                exactSource = SourcesHolder.getInstance().getAllSources().get(SourceHolder.getInstance().getPosition());
            }
            else if(sourceType.equals("By Category"))
            {
                // Two indexes apply: e.g. category position 2 and source position 5 pick the sixth
                // source of the third category list.
                exactSource = SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).get(SourceHolder.getInstance().getPosition());
            }
            else if(sourceType.equals("Search"))
            {
                exactSource = SourcesHolder.getInstance().getSearchedSources().get(SourceHolder.getInstance().getPosition());
            }

            exactSource.setEmail(newSource.getEmail());
            exactSource.setWebsite(newSource.getWebsite());
            exactSource.setCategoryId(newSource.getCategoryId());
            exactSource.setCategoryDesc(newSource.getCategoryDesc());

            exactSource.setPackagesCount(newSource.getPackagesCount());
            exactSource.setRankInMuse(newSource.getRankInMuse());
            exactSource.setRankInCategory(newSource.getRankInCategory());

            exactSource.setViewsCount(newSource.getViewsCount());
            exactSource.setAboutMe(newSource.getAboutMe());

            if(sourceType.equals("MYPROFILE_ALL"))
            {
                // Only the profile's own source takes the new picture URL, and a non-empty one is
                // also registered in SourceProfilePicHolder under that source's id.
                exactSource.setProfilePicUrl(newSource.getProfilePicUrl());

                if(exactSource.getProfilePicUrl() != null && exactSource.getProfilePicUrl().length() > 0)
                {
                    SourceProfilePicHolder.getInstance().addSourceProfilePic(exactSource.getId(), exactSource.getProfilePicUrl());
                }
            }

            SourceHolder.getInstance().setSource(exactSource);

            if(!sourceType.equals("MYPROFILE_ALL"))
            {
                if(sourceType.equals("ALL"))
                {
                    // Written back at the index it was read from.
                    SourcesHolder.getInstance().getAllSources().set(SourceHolder.getInstance().getPosition(), exactSource);
                }
                else if(sourceType.equals("By Category"))
                {
                    SourcesHolder.getInstance().getSourcesByCategory(SourceCategoryHolder.getInstance().getPosition()).set(SourceHolder.getInstance().getPosition(), exactSource);
                }
                else if(sourceType.equals("Search"))
                {
                    SourcesHolder.getInstance().getSearchedSources().set(SourceHolder.getInstance().getPosition(), exactSource);
                }
                else
                {
                    return ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
                }
            }

            // The flag is set through SourceHolder's current source, which was just set to this
            // entry.
            SourceHolder.getInstance().getSource().setDetailsDownloaded(true);
        }
        else
        {
            // Neither "error" nor "Id" is present.
            responseMessage = ApplicationContextProvider.getContext().getString(R.string.label_unable_to_connect);
        }

        return responseMessage;
    }

    private boolean isValidResponse(JSONObject responseJsonObject)
    {
        boolean isValidResponse = false;

        if(responseJsonObject.has("Id"))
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
