/*
 * Lazily creates one shared holder for the source currently being viewed. It keeps that source's
 * current and previous list positions and a free-form source type string. It also holds the latest
 * page of that source's packages with a server-side total, and a category count. Every field is a
 * plain value read and written by callers; the holder runs no logic across fields beyond clearing.
 */
package com.ixnelin.muse.holders;

import android.graphics.Bitmap;

import com.ixnelin.muse.models.PackageModel;
import com.ixnelin.muse.models.SourceModel;

import java.util.List;

public class SourceHolder {
    private static SourceHolder singletonInstance = null;

    /**
     * Named type strings. setSourceType accepts any String, so nothing limits sourceType to these
     * four.
     */
    public static final String SOURCE_TYPE_ALL = "ALL";
    public static final String SOURCE_TYPE_SEARCH = "Search";
    public static final String SOURCE_TYPE_BY_CATEGORY = "By Category";
    public static final String SOURCE_TYPE_MYPROFILE_ALL = "MYPROFILE_ALL";

    private SourceModel source = null;
    /**
     * -1 means no position. clearPosition restores it, but previousPosition has no reset method
     * and keeps its last value.
     */
    private int position = -1;
    private int previousPosition = -1;
    public static final int INITIAL_PACKAGE_INDEX = 0;
    private String sourceType = null;
    private List<PackageModel> newPackages = null;
    private int totalPackages = 0;

    private int countOfCategories = 0;

    public static SourceHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new SourceHolder();
        }
        return singletonInstance;
    }

    public static SourceHolder getSingletonInstance() {
        return singletonInstance;
    }

    public static void setSingletonInstance(SourceHolder instance) {
        singletonInstance = instance;
    }

    /**
     * Drops the source only; position, type and package fields are left as they are.
     */
    public void clearSource() {
        source = null;
    }
    public SourceModel getSource() {
        return source;
    }
    public void setSource(SourceModel source) {
        this.source = source;
    }

    public int getPosition() {
        return position;
    }
    public void setPosition(int position) {
        this.position = position;
    }
    public void clearPosition() {
        position = -1;
    }

    public String getSourceType() {
        return sourceType;
    }
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Writes the bitmap into the held SourceModel itself, so any other reference to that same
     * object sees it. It throws NullPointerException when no source is set.
     */
    public void setSourceProfilePic(Bitmap localProfilePic) {
        source.setProfilePicBitmapFile(localProfilePic);
    }

    public List<PackageModel> getNewPackages() {
        return newPackages;
    }
    public void setNewPackages(List<PackageModel> packages) {
        this.newPackages = packages;
    }
    public void clearNewPackages() {
        // Either way newPackages ends up null; the check only skips a redundant assignment.
        if (newPackages != null) {
            setNewPackages(null);
        }
    }
    public int countOfTotalPackages() {
        return totalPackages;
    }
    public void setCountOfTotalPackages(int totalPackages) {
        this.totalPackages = totalPackages;
    }

    public int getPreviousPosition() {
        return previousPosition;
    }

    public void setPreviousPosition(int previousPosition) {
        this.previousPosition = previousPosition;
    }

    public int getCountOfCategories() {
        return countOfCategories;
    }

    public void setCountOfCategories(int countOfCategories) {
        this.countOfCategories = countOfCategories;
    }
}
