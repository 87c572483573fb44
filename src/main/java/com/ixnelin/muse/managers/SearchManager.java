/*
 * Searches the /search endpoint for packages or sources. It picks the JSON root node from the
 * search type and converts each result into the class the caller passes.
 */
package com.ixnelin.muse.managers;

import com.ixnelin.muse.util.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class SearchManager extends BaseManager {
  public static final String LOG_TAG = "MS:SearchManager";

  public static class SearchType {
    public static final String Package = "package";
    public static final String Source = "source";
  }

  public void fetchSearchResults(String searchType, Class resultClass, String searchTerm, MuseManagerCallback callback) {
    // The short form sends no skip and a max of 42.
    this.fetchSearchResults(searchType, resultClass, searchTerm, null, 42, callback);
  }

  public void fetchSearchResults(String searchType, Class resultClass, String searchTerm, Integer skip, Integer max, MuseManagerCallback callback) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("type", searchType);
    params.put("search_term", searchTerm);

    // A null skip or max leaves that parameter out of the query.
    if (skip != null) {
      params.put("skip", Integer.toString(skip));
    }

    if (max != null) {
      params.put("max", Integer.toString(max));
    }
    
    String urlString = NetworkUtil.applicationUrl("/search", params);

    String dataRoot = null;
    // The match ignores case, so a type of "PACKAGE" reads from packages; any other type leaves
    // dataRoot null.
    if (searchType.equalsIgnoreCase(SearchType.Package)) {
      dataRoot = "packages";
    } else if (searchType.equalsIgnoreCase(SearchType.Source)) {
      dataRoot = "sources";
    }

    this.executeListRequest("GET", urlString, null, dataRoot, resultClass, callback);
  }
}
