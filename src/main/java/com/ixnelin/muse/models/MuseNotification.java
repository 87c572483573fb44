/*
 * Holds the fields of one posted notification as a Serializable value. The two PendingIntent
 * fields are transient, so Java serialization skips them and they come back null after
 * deserializing.
 */
package com.ixnelin.muse.models;

import android.app.PendingIntent;

import java.io.Serializable;

public class MuseNotification implements Serializable {

	public int id;
	public String tickerText;
	public transient PendingIntent contentIntent = null;
	public transient PendingIntent fullScreenIntent = null;
	public String extrasTitle = null;
	public String extrasText = null;
	public String extrasSubText = null;
	public String extrasSummaryText = null;
	public String extrasInfoText = null;
	public int iconResource = 0;
	public String packageName = "";
	public long when = 0;
	public long postTime = 0;
	public boolean isSummary = false;
	public String groupKey = null;
	public String category = null;

	
}
