/*
 * Reads a column from the cursor's current row and returns the caller's default when the value is
 * SQL NULL. Each getter also has a name-based overload that looks up the column index and
 * delegates to the index version.
 */
package com.ixnelin.muse.util;

import android.database.Cursor;

public class CursorUtil {

   public static int getIntOrDefault(Cursor cursor, int columnIndex, int defaultValue) {
      int retVal = defaultValue;

      if (!cursor.isNull(columnIndex)) {
         retVal = cursor.getInt(columnIndex);
      }

      return retVal;
   }

   public static int getIntOrDefault(Cursor cursor, String columnName, int defaultValue) {
      // getColumnIndex returns -1 for an unknown name, and that index is passed on unchanged.
      int colIndex = cursor.getColumnIndex(columnName);

      return getIntOrDefault(cursor, colIndex, defaultValue);
   }

   public static String getStringOrDefault(Cursor cursor, int columnIndex, String defaultValue) {
      String retVal = defaultValue;

      if (!cursor.isNull(columnIndex)) {
         retVal = cursor.getString(columnIndex);
      }

      return retVal;
   }

   public static String getStringOrDefault(Cursor cursor, String columnName, String defaultValue) {
      int colIndex = cursor.getColumnIndex(columnName);

      return getStringOrDefault(cursor, colIndex, defaultValue);
   }

   public static byte[] getBlobOrDefault(Cursor cursor, int columnIndex, byte[] defaultValue) {
      byte[] retVal = defaultValue;

      // Unlike the int and string readers, this one also returns the default for a cursor with no
      // rows, before touching the column.
      if (cursor.getCount() != 0 && !cursor.isNull(columnIndex)) {
         retVal = cursor.getBlob(columnIndex);
      }

      return retVal;
   }

   public static byte[] getBlobOrDefault(Cursor cursor, String columnName, byte[] defaultValue) {
      int colIndex = cursor.getColumnIndex(columnName);

      return getBlobOrDefault(cursor, colIndex, defaultValue);
   }

}
