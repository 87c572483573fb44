/*
 * Creates one SqlBrite wrapper around MuseDatabase on the first initialize call; db() returns null
 * before that.
 */
package com.ixnelin.muse.db;

import android.content.Context;

import com.squareup.sqlbrite.SqlBrite;

public class DbHelper {

    private static SqlBrite db = null;

    public static void initialize(Context context) {

        if (db == null){

            MuseDatabase museDb = new MuseDatabase(context);
            db = SqlBrite.create(museDb);
        }

    }

    public static SqlBrite db(){
        return db;
    }

}
