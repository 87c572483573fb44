/*
 * Opens the app's SQLite file at schema version 1. When the file is first created, it runs each
 * model's create-table SQL, for categories, sources, packages and then images. Tables holds the
 * table names as constants.
 */
package com.ixnelin.muse.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnelin.muse.models.Category;
import com.ixnelin.muse.models.MuseImage;
import com.ixnelin.muse.models.MusePackage;
import com.ixnelin.muse.models.Source;

public class MuseDatabase extends SQLiteOpenHelper {

    private static final String  DB_NAME    = "muse_app.db";
    private static final int     DB_VERSION = 1;

    public MuseDatabase(Context context) {
        // SQLiteOpenHelper compares DB_VERSION with the version stored in the file, and calls
        // onUpgrade when this number is higher.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Opening the writable database runs onCreate if the file does not exist yet, so calling this
     * builds the tables before the first query.
     */
    public void initForWrite(){
        this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Category.createTableSQL());
        db.execSQL(Source.createTableSQL());
        db.execSQL(MusePackage.createTableSQL());
        db.execSQL(MuseImage.createTableSQL());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static class Tables {
        public static final String Category     = "categories";
        public static final String Source       = "sources";
        public static final String Package      = "packages";
        public static final String PackageImage = "package_images";
    }

}
