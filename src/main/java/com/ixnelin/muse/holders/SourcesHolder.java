/*
 * Lazily creates one shared cache for three source listings. The first is all sources, with the
 * newest page and a server-side total. The second is per-category sources, stored inside each
 * CategoryModel and addressed by its index in categories. The third is search results kept with
 * the searchKey that produced them. It also holds a force-update flag, a source index and the last
 * scroll direction. The add and remove methods change whichever list is already set, so that list
 * must be non-null first.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.CategoryModel;
import com.ixnelin.muse.models.SourceModel;

import java.util.List;

public class SourcesHolder {
    private static SourcesHolder singletonInstance = null;
    /**
     * Starts true and changes only through setForceUpdate.
     */
    private boolean forceUpdate = true;
    public static final int INITIAL_ALL_SOURCES_INDEX = 0;
    public static final int INITIAL_SOURCES_BY_CATEGORY_INDEX = 0;
    public static final int INITIAL_SEARCHED_SOURCES_INDEX = 0;

    private List<SourceModel> allSources = null;
    private List<SourceModel> newAllSources = null;
    private int totalAllSources = 0;

    private List<CategoryModel> categories = null;

    private String searchKey = null;
    private List<SourceModel> searchedSources = null;
    private List<SourceModel> newSearchedSources = null;
    private int totalSearchedSources = 0;
    private int sourceIndex = 0;
    private boolean isLastScrollInSourceListDown;

    public boolean isLastScrollInSourceListDown() {
        return isLastScrollInSourceListDown;
    }

    public void setLastScrollInSourceListDown(boolean lastScrollInSourceListDown) {
        isLastScrollInSourceListDown = lastScrollInSourceListDown;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public static SourcesHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new SourcesHolder();
        }
        return singletonInstance;
    }

    public static SourcesHolder getSingletonInstance() {
        return singletonInstance;
    }

    public static void setSingletonInstance(SourcesHolder instance) {
        singletonInstance = instance;
    }

    public boolean forceUpdate() {
        return forceUpdate;
    }
    public void setForceUpdate(boolean needForceUpdate) {
        this.forceUpdate = needForceUpdate;
    }

    public void clearAllSources() {
        allSources = null;
    }
    public List<SourceModel> getAllSources() {
        return allSources;
    }
    public void setAllSources(List<SourceModel> sources) {
        this.allSources = sources;
    }
    /**
     * Appends a fetched page in order, skipping null entries and any entry equal to one already
     * held. allSources must be set first.
     */
    public void addAllSources(List<SourceModel> sources) {
        SourceModel sourceModel = null;
        for (int i = 0; i < sources.size(); i++) {
            sourceModel = sources.get(i);
            if (sourceModel != null && !this.allSources.contains(sourceModel)) {
                this.allSources.add(sourceModel);
            }
        }
    }
    /**
     * Walks the batch from last to first and inserts each entry at index 0, so the batch lands at
     * the front in its original order. For example, [X] plus [A, B] becomes [B, X] and then [A, B,
     * X]. Null entries are skipped and duplicates are not checked.
     */
    public void addSourcesToBottom(List<SourceModel> sources) {
        for (int i = 0; i < sources.size(); i++) {
            SourceModel sourceModel = sources.get(sources.size() - 1 - i);
            if(sourceModel != null) {
                this.allSources.add(0,sourceModel);
            }
        }
    }

    /**
     * The entries' contents are never compared; each non-null entry in the argument removes
     * whatever is at index 0 of allSources. A batch [A, null, C] drops the first two held items,
     * and the call throws if fewer remain.
     */
    public void removeSourcesFromBottom(List<SourceModel> sources) {
        for (int i = 0; i < sources.size(); i++) {
            SourceModel sourceModel = sources.get(i);
            if(sourceModel != null) {
                this.allSources.remove(0);
            }
        }
    }

    /**
     * Same counting rule as removeSourcesFromBottom, but it removes from the end of allSources,
     * one item per non-null entry in the argument.
     */
    public void removeSourcesFromTop(List<SourceModel> sources) {
        for (int i = 0; i < sources.size(); i++) {
            SourceModel sourceModel = sources.get(i);
            if(sourceModel != null) {
                this.allSources.remove((this.allSources.size() - 1));
            }
        }
    }

    public List<SourceModel> getNewAllSources() {
        return newAllSources;
    }
    public void setNewAllSources(List<SourceModel> sources) {
        this.newAllSources = sources;
    }
    public void clearNewAllSources() {
        setNewAllSources(null);
    }
    public int countOfTotalAllSources() {
        return totalAllSources;
    }
    public void setCountOfTotalAllSources(int totalAllSources) {
        this.totalAllSources = totalAllSources;
    }

    public void clearCategories() {
        categories = null;
    }
    public List<CategoryModel> getCategories() {
        return categories;
    }
    public void setCategories(List<CategoryModel> categories) {
        this.categories = categories;
    }

    /**
     * Unlike the getters below, position is not range-checked here, so an index past the end
     * throws IndexOutOfBoundsException.
     */
    public void clearSourcesByCategory(int position) {
        if (categories != null) {
            categories.get(position).setSources(null);
        }
    }
    public List<SourceModel> getSourcesByCategory(int position) {
        List<SourceModel> categorizedSources = null;
        // Only the upper bound is checked, so a negative position still throws. It returns null
        // when categories is unset or the position is too large.
        if (categories != null && position < categories.size()) {
            categorizedSources = categories.get(position).getSources();
        }
        return categorizedSources;
    }

    public void setSourcesByCategory(int position, List<SourceModel> sources) {
        if (categories != null && position < categories.size()) {
            categories.get(position).setSources(sources);
        }
    }
    /**
     * The category's current source list must be non-null, because it is used for the duplicate
     * check. New entries go through CategoryModel.addSource, skipping nulls and entries equal to
     * one already present.
     */
    public void addSourcesByCategory(int position, List<SourceModel> sources) {
        if (categories != null && position < categories.size()) {
            List<SourceModel> categorizedSources = categories.get(position).getSources();
            SourceModel sourceModel = null;
            for (int i = 0; i < sources.size(); i++) {
                sourceModel = sources.get(i);
                if (sourceModel != null && !categorizedSources.contains(sourceModel)) {
                    categories.get(position).addSource(sourceModel);
                }
            }
        }
    }
    public List<SourceModel> getNewSourcesByCategory(int position) {
        List<SourceModel> newSources = null;
        if (categories != null && position < categories.size()) {
            newSources = categories.get(position).getNewSources();
        }
        return newSources;
    }
    public void setNewSourcesByCategory(int position, List<SourceModel> sources) {
        if (categories != null && position < categories.size()) {
            categories.get(position).setNewSources(sources);
        }
    }
    /**
     * Like clearSourcesByCategory, position is not range-checked here.
     */
    public void clearNewSourcesByCategory(int position) {
        if (categories != null) {
            categories.get(position).setNewSources(null);
        }
    }

    /**
     * Falls back to 0 when categories is unset or the position is past the end.
     */
    public int countOfSourcesByCategory(int position) {
        int count = 0;
        if (categories != null && position < categories.size()) {
            count = categories.get(position).countOfTotalSources();
        }
        return count;
    }
    public void setCountOfTotalSourcesByCategory(int position, int totalSources) {
        if (categories != null && position < categories.size()) {
            categories.get(position).setCountOfTotalSources(totalSources);
        }
    }

    /**
     * Clears the key only; searchedSources and its count keep the previous results.
     */
    public void clearSearchKey() {
        searchKey = null;
    }
    public String getSearchKey() {
        return searchKey;
    }
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void clearSearchedSources() {
        searchedSources = null;
    }
    public List<SourceModel> getSearchedSources() {
        return searchedSources;
    }
    public void setSearchedSources(List<SourceModel> sources) {
        this.searchedSources = sources;
    }
    /**
     * Appends a search page in order, skipping null entries and entries equal to one already held.
     * searchedSources must be set first.
     */
    public void addSearchedSources(List<SourceModel> sources) {
        SourceModel sourceModel = null;
        for (int i = 0; i < sources.size(); i++) {
            sourceModel = sources.get(i);
            if (sourceModel != null && !this.searchedSources.contains(sourceModel)) {
                this.searchedSources.add(sourceModel);
            }
        }
    }
    public List<SourceModel> getNewSearchedSources() {
        return newSearchedSources;
    }
    public void setNewSearchedSources(List<SourceModel> sources) {
        this.newSearchedSources = sources;
    }
    /**
     * Either way newSearchedSources ends up null; the check only skips a redundant assignment.
     */
    public void clearNewSearchedSources() {
        if (newSearchedSources != null) {
            setNewSearchedSources(null);
        }
    }
    public int countOfTotalSearchedSources() {
        return totalSearchedSources;
    }
    public void setCountOfTotalSearchedSources(int totalSearchedSources) {
        this.totalSearchedSources = totalSearchedSources;
    }
}
