/*
 * Lazily creates one shared holder for the category the user is working with and that category's
 * index in a list. A position of -1 means none is set, and clearPosition restores that value.
 */
package com.ixnelin.muse.holders;

import com.ixnelin.muse.models.CategoryModel;

public class SourceCategoryHolder {
    private static SourceCategoryHolder singletonInstance = null;

    private CategoryModel categoryModel = null;
    private int position = -1;

    public static SourceCategoryHolder getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new SourceCategoryHolder();
        }
        return singletonInstance;
    }

    /**
     * Can return null before getInstance has run or after setSingletonInstance(null).
     */
    public static SourceCategoryHolder getSingletonInstance() {
        return singletonInstance;
    }

    public static void setSingletonInstance(SourceCategoryHolder instance) {
        singletonInstance = instance;
    }

    public CategoryModel getCategory() {
        return categoryModel;
    }
    public void setCategory(CategoryModel sourceCategoryModel) {
        this.categoryModel = sourceCategoryModel;
    }
    /**
     * Clears only the category; position stays until clearPosition is called.
     */
    public void clearCategory() {
        categoryModel = null;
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

}
