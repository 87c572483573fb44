/*
 * Caches images in the package_images table, one row per image URL. contentValues turns an
 * instance into a row and encodes the bitmap as PNG bytes. find and findByImageUrl read rows back,
 * decoding each BLOB into a Bitmap and restoring the parent type and id.
 */
package com.ixnelin.muse.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixnelin.muse.db.DbHelper;
import com.ixnelin.muse.util.CursorUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MuseImage {
	
	public String imageUrl;
	public Bitmap image;
	public String parentType;
	public String parentId;
	
	public static class DbFields {
		public static final String ImageUrl = "image_url";
		public static final String Image = "image";
		public static final String ParentType = "parent_type"; 
		public static final String ParentId = "parent_id";
	}
	
	public MuseImage(String imageUrl, Bitmap image){
		this.imageUrl = imageUrl;
		this.image = image;
	}
	
	public static String createTableSQL(){
		return "CREATE TABLE package_images(" +
				DbFields.ImageUrl + " TEXT PRIMARY KEY" +
				", " + DbFields.Image + " BLOB" +
				", " + DbFields.ParentType + " TEXT" +
				", " + DbFields.ParentId + " TEXT" +
			")";
	}
	
	public ContentValues contentValues(){
		ContentValues cv = new ContentValues();
		
		cv.put(DbFields.ImageUrl, imageUrl);
		// The bitmap is re-encoded on every call, so the stored bytes are always PNG, whatever
		// format the image first had.
		cv.put(DbFields.Image, getImageAsByteArray());
		cv.put(DbFields.ParentType, parentType);
		cv.put(DbFields.ParentId, parentId);
		
		return cv;
	}
	
	/**
	 * Returns a byte array representation of our image bitmap
	 * @return
	 */	
	public byte[] getImageAsByteArray(){
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// image must be set, since calling compress on null throws; PNG is lossless, so the
		// quality of 100 has no effect.
		image.compress(Bitmap.CompressFormat.PNG, 100, blob);
		return blob.toByteArray();
	}

	public static MuseImage findByImageUrl(String imageUrl){
		// Quote the url as a string literal, doubling any single quotes it contains
		String escapedUrl = DatabaseUtils.sqlEscapeString(String.valueOf(imageUrl));
		// String.valueOf turns a null url into the text null, so a null argument looks for a row
		// whose url is 'null'.
		String query = DbFields.ImageUrl + " = " + escapedUrl;
		List<MuseImage> museImages = find(query);
		
		// image_url is the primary key, so at most one row can match.
		if(museImages != null && museImages.size() > 0){
			return museImages.get(0);
		}
		
		return null;		
	}

	public static List<MuseImage> find(String query){
		String sql = "SELECT * FROM package_images WHERE " + query + ";";

		Cursor cursor = DbHelper.db().query(sql);
		// On an empty result isAfterLast is already true, so the loop is skipped and an empty list
		// is returned.
		cursor.moveToFirst();
		
		List<MuseImage> images = new ArrayList<MuseImage>();
		
		while(!cursor.isAfterLast()){
			Bitmap image = null;
			byte[] imageBlob = CursorUtil.getBlobOrDefault(cursor, DbFields.Image, null);
			// A missing or null image column leaves the bitmap null, and decodeByteArray also
			// returns null for bytes it cannot decode.
			if(imageBlob != null){
				image = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.length);
			}
			String imageUrl = CursorUtil.getStringOrDefault(cursor, DbFields.ImageUrl, null);
			String parentType = CursorUtil.getStringOrDefault(cursor, DbFields.ParentType, null);
			String parentId = CursorUtil.getStringOrDefault(cursor, DbFields.ParentId, null);
			
			MuseImage museImage = new MuseImage(imageUrl, image);
			museImage.parentType = parentType;
			museImage.parentId = parentId;
			images.add(museImage);
		
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return images;
	}
}
