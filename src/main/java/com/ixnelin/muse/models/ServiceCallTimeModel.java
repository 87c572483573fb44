/*
 * ORMLite entity for the servicecalltime table, storing one update timestamp per kind of service
 * call. Each kind is keyed by an int actionId such as PACKAGE_LIST_DATA, and the timestamp is kept
 * as text.
 */
package com.ixnelin.muse.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "servicecalltime")
public class ServiceCallTimeModel
{

	/**
	 * Column name exposed so queries can look up a row by actionId.
	 */
	public static final String ACTION_ID = "actionId";

	@DatabaseField(columnName = "servicecall_id", generatedId = true)
	private long id;

	/**
	 * An actionId value, not a column name; it lives beside the column constants but identifies a
	 * kind of call.
	 */
	public static final int PACKAGE_LIST_DATA = 0;

	@DatabaseField(columnName = ACTION_ID, canBeNull = false)
	private int actionId;

	/**
	 * Stored as a String, so this class imposes no date format or parsing.
	 */
	@DatabaseField(columnName = "updatedatetime", canBeNull = false)
	private String updateDateTime;

	//
	// Set and get methods
	//
	
	public long getId()
	{
		return id;
	}
	public int getActionId()
	{
		return actionId;
	}
	public void setActionId(int actionId)
	{
		this.actionId = actionId;
	}
	public String getUpdateDateTime()
	{
		return updateDateTime;
	}
	public void setUpdateDateTime(String updateDateTime)
	{
		this.updateDateTime = updateDateTime;
	}
	
}
