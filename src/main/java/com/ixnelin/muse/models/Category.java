package com.ixnelin.muse.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.util.CursorUtil;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of the categories table and a Gson target. The JSON keys match the column names, e.g.
 * "image_url" for iconUrlString.
 */
public class Category {

	public int id;
	public String name;
	@SerializedName("image_url")
	public String iconUrlString;
	@SerializedName("category_order")
	public int categoryOrder;
	
	public List<Source> sources;
	
	public static class DbFields {
		public static final String Id = "id";
		public static final String Name = "name";
		public static final String IconUrlString = "image_url";
		public static final String CategoryOrder = "category_order";
	}
	
	public Category(int id, String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * The category's own id becomes the new package's sourceId.
	 */
	public MusePackage createPackage(int packageId, String title){
		return new MusePackage(packageId, title, id);
	}
	
	/**
	 * Retrieves a category from the database from a given category id.
	 * Returns null if it doesn't exist.
	 * @param id
	 * @param includeSources
	 * @return
	 */
	public static Category findById(Object id, Boolean includeSources){
		// An id of 5 becomes the literal '5', which matches ids stored as text. A null id becomes
		// "c.id = NULL", which SQL never matches, so null is returned.
		String idLiteral = id == null ? "NULL" : DatabaseUtils.sqlEscapeString(String.valueOf(id));
		List<Category> categories = find("c." + DbFields.Id + " = " + idLiteral, includeSources);
		
		if(categories != null && categories.size() > 0){
			return categories.get(0);
		}
		
		return null;
	}
	
	/**
	 * Retrieves a list of Categories matching a given sql query.
	 * @param query
	 * @return
	 */
	public static List<Category> find(String query, Boolean includeSources){
		// The query is appended raw as the WHERE clause, so callers must quote their own values. A
		// null query selects every row. With sources joined, each category that has any comes once,
		// with its own columns; its sources list stays unset.
		String sql = "SELECT DISTINCT c.* FROM categories c ";
		
		if(includeSources){
			sql += " JOIN sources s  ON s." + Source.DbFields.CategoryId + " = c." + Category.DbFields.Id;
		}
		if(query != null){
			sql += " WHERE " + query;
		}
		sql += ";";
		
		ArrayList<Category> allCategories = new ArrayList<Category>();
		
		Cursor cursor = DbHelper.db().query(sql);
		
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list comes back.
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){			
			int catId = cursor.getInt(cursor.getColumnIndex(Category.DbFields.Id));
			String catName = cursor.getString(cursor.getColumnIndex(Category.DbFields.Name));
			String catIconUrlString = CursorUtil.getStringOrDefault(cursor, Category.DbFields.IconUrlString, null);
			int catOrder = CursorUtil.getIntOrDefault(cursor, Category.DbFields.CategoryOrder, 0);
			
			Category category = new Category(catId, catName);
			category.iconUrlString = catIconUrlString;
			category.categoryOrder = catOrder;
			
			allCategories.add(category);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return allCategories;
	}
	
	public static String createTableSQL(){
		return "CREATE TABLE categories(" +
				DbFields.Id 				   	+ " TEXT PRIMARY KEY," +
				DbFields.Name 					+ " TEXT" +
				", " + DbFields.IconUrlString + " TEXT" +
				", " + DbFields.CategoryOrder + " INTEGER" +
		")";
	}
	
	/**
	 * The int id goes into a TEXT column, where SQLite stores it as text. That is what findById's
	 * quoted literal compares against.
	 */
	public ContentValues contentValues(){
		ContentValues cv = new ContentValues();
		
		cv.put(DbFields.Id, id);
		cv.put(DbFields.Name, name);
		cv.put(DbFields.IconUrlString, iconUrlString);
		cv.put(DbFields.CategoryOrder, categoryOrder);
		
		return cv;
	}
}
