/*
 * Lazily creates one shared queue of source models whose profile pictures need downloading.
 * addSourceProfilePic registers an id and URL with no bitmap and skips ids already present. The
 * no-argument getSourceProfilePicModel then hands out, round-robin, the next entry that has a URL
 * but no bitmap. A caller can find an entry's slot with getSourceProfilePicPosition and store the
 * loaded model back with setSourceProfilePic.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.SourceModel;

import java.util.ArrayList;
import java.util.List;

public class SourceProfilePicHolder {
    private static SourceProfilePicHolder singletonInstance = null;

    private List<SourceModel> sourceProfilePics = new ArrayList<>();
    /**
     * Static cursor shared by every instance; clearAllImages does not reset it. Starting at -1
     * makes the first call scan from index 0.
     */
    private static int sourceIndex = -1;

    public static SourceProfilePicHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new SourceProfilePicHolder();
        }
        return singletonInstance;
    }

    public static SourceProfilePicHolder getSingletonInstance() {
        return singletonInstance;
    }

    public static void setSingletonInstance(SourceProfilePicHolder instance) {
        singletonInstance = instance;
    }

    /**
     * Fails with NullPointerException if setSourceProfilePics was given null.
     */
    public void clearAllImages() {
        getSourceProfilePics().clear();
    }

    public List<SourceModel> getSourceProfilePics() {
        return sourceProfilePics;
    }

    /**
     * Scans from the advanced cursor to the end for an entry with a non-empty URL and a null
     * bitmap; it returns null if none is found. The cursor wraps after the last index: with 4
     * entries and cursor 3, it resets and the scan starts at 0. An empty list always gives null.
     * Because the cursor advances by one rather than to the match, the same pending entry can be
     * returned on successive calls until its bitmap is set.
     */
    public SourceModel getSourceProfilePicModel() {
        SourceModel sourceProfilePicModel = null;

        if (sourceProfilePics != null) {
            if (sourceIndex >= sourceProfilePics.size() - 1) {
                sourceIndex = -1;
            }
            sourceIndex++;
            for (int i = sourceIndex; i < sourceProfilePics.size(); i++) {
                sourceProfilePicModel = sourceProfilePics.get(i);

                if (sourceProfilePicModel != null) {
                    if (sourceProfilePicModel.getProfilePicUrl() != null &&
                        sourceProfilePicModel.getProfilePicUrl().length() > 0 && sourceProfilePicModel.getProfilePicBitmapFile() == null) {
                        break;
                    } else {
                        // Clearing the candidate makes a scan that finds no match return null
                        // instead of the last entry inspected.
                        sourceProfilePicModel = null;
                    }
                }
            }
        }

        return sourceProfilePicModel;
    }

    public SourceModel getSourceProfilePicModel(int position) {
        return sourceProfilePics.get(position);
    }
    public void setSourceProfilePics(List<SourceModel> sourceProfilePics) {
        this.sourceProfilePics = sourceProfilePics;
    }
    /**
     * The new entry has a null bitmap, so contains falls back to an id comparison. That means a
     * second URL for an existing id is ignored.
     */
    public void addSourceProfilePic(long id, String cdnUrl) {
        SourceModel sourceProfilePic = new SourceModel();
        sourceProfilePic.setId(id);
        sourceProfilePic.setProfilePicUrl(cdnUrl);
        sourceProfilePic.setProfilePicBitmapFile(null);
        if (!contains(sourceProfilePic)) {
            sourceProfilePics.add(sourceProfilePic);
        }
    }
    public void setSourceProfilePic(int position, SourceModel sourceProfilePic) {
        sourceProfilePics.set(position, sourceProfilePic);
    }
    /**
     * Matches on id only and returns the first matching index, or -1 if there is none.
     */
    public int getSourceProfilePicPosition(SourceModel sourceProfilePic) {
        int position = -1;
        for (int i = 0; i < sourceProfilePics.size(); i++) {
            if (sourceProfilePics.get(i).getId() == sourceProfilePic.getId()) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * First tries equals. If that fails and the argument has no bitmap, an id match also counts,
     * so an entry with id 7 matches a new id-7 model even if the URLs differ. An argument that
     * carries a bitmap is decided by equals alone.
     */
    public boolean contains(SourceModel sourceProfilePic) {
        boolean result = sourceProfilePics.contains(sourceProfilePic);
        if (!result && sourceProfilePic.getProfilePicBitmapFile() == null) {
            for (int i = 0; i < sourceProfilePics.size(); i++) {
                if (sourceProfilePics.get(i).getId() == sourceProfilePic.getId()) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
