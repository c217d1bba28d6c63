/*
 * Holds a table's ID, name and column list as read from JSON, and can put those columns in
 * ascending column ID order.
 */
package com.me.itom.ndm.conf.dda.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DTTableDetails
{
	@SerializedName("table_id")
	private long tableID;
	@SerializedName("table_name")
	private String tableName;
	@SerializedName("dtcolumndetails")
	private List<DTColumnDetails> columns = new ArrayList<DTColumnDetails>();

	public DTTableDetails()
	{

	}

	public long getTableID()
	{
		return tableID;
	}

	public String getTableName()
	{
		return tableName;
	}

	public List<DTColumnDetails> getColumns()
	{
		return columns;
	}

	public void sortColumns()
	{
		// Sorts the live list in place, so callers that already hold getColumns() see the new
		// order, and columns with equal IDs keep their relative order.
		columns.sort(Comparator.comparingLong(DTColumnDetails::getColumnID));
	}

	@Override
	public String toString()
	{
		return "DTTableDetails{" +
				"tableID='" + tableID + '\'' +
				", tableName='" + tableName + '\'' +
				", columns='" + columns + '\'' +
				'}';
	}
}
