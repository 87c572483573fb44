/*
 * ORMLite entity for the package_action_queue table, where each row records one action taken on a
 * package. The queue id is generated by the database, while the package id and the action type
 * string are required columns. Callers fill actionType with one of the ACTION_TYPE constants.
 */
package com.ixnelin.muse.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "package_action_queue")
public class PackageActionModel
{
	/**
	 * Public so queries can filter on this column by name without repeating the literal.
	 */
	public static final String PACKAGE_ID = "package_id";

	// The id of the action queue
	@DatabaseField(columnName = "queue_id",  generatedId = true)
	private long queueId;

	// The package id
	@DatabaseField(columnName = PACKAGE_ID, canBeNull = false)
	private long packageId;

	// The action type
	@DatabaseField(columnName = "action_type", canBeNull = false)
	private String actionType;

	// Types of package actions
	public static final String ACTION_TYPE_FLIPPED = "flipped";
	/**
	 * The field is a plain String, so nothing here restricts actionType to these six values.
	 */
	public static final String ACTION_TYPE_ENGAGED = "engaged";
	public static final String ACTION_TYPE_VIEWED = "viewed";
	public static final String ACTION_TYPE_SKIPPED = "skipped";
	public static final String ACTION_TYPE_SHARED = "shared";
	public static final String ACTION_TYPE_EXIT = "exit";

	//
	// Set and get methods
	//
	
	public long getQueueId()
	{
		return queueId;
	}
	/**
	 * The database fills queueId on insert because it is a generated id, so a value set here
	 * before creation is not the one stored.
	 */
	public void setQueueId(long queueId)
	{
		this.queueId = queueId;
	}
	public long getPackageId()
	{
		return packageId;
	}
	public void setPackageId(long packageId)
	{
		this.packageId = packageId;
	}
	public String getActionType()
	{
		return actionType;
	}
	public void setActionType(String actionType)
	{
		this.actionType = actionType;
	}
}
