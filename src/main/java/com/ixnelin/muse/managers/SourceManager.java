/*
 * Singleton manager for sources. It fetches a category's sources as a list, and a single source by
 * id, through BaseManager.
 */
package com.ixnelin.muse.managers;

import com.ixnelin.muse.models.Source;
import com.ixnelin.muse.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class SourceManager extends BaseManager {
    public static final String LOG_TAG = "MS:SourceManager";

    private static SourceManager sharedInstance;

    public static SourceManager instance() {
        if (sharedInstance == null) {
            sharedInstance = new SourceManager();
        }

        return sharedInstance;
    }

    protected SourceManager() {

    }

    /**
     * The path uses publishers, while the payload is read from a sources node.
     */
    public void fetchCategorySources(int categoryId, MuseManagerCallback<Source> callback, int skip, int max) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("skip", Integer.toString(skip));
        params.put("max", Integer.toString(max));

        String urlString = NetworkUtil.applicationUrl("/categories/" + categoryId + "/publishers", params);
        String dataNodeName = "sources";

        this.executeListRequest("GET", urlString, null, dataNodeName, Source.class, callback);
    }

    /**
     * Goes through executeObjectRequest, so the response must hold exactly one source, taken from
     * a source node when that node is present; the params map stays empty.
     */
    public void fetchSource(String sourceId, MuseManagerObjectCallback<Source> callback) {
        Map<String, String> params = new HashMap<String, String>();

        String urlString = NetworkUtil.applicationUrl("/publishers/" + sourceId, params);
        String dataNodeName = "source";

        this.executeObjectRequest("GET", urlString, null, dataNodeName, Source.class, callback);
    }

}
