/*
 * Holds one column description that Gson reads from JSON, using the snake_case keys given in the
 * SerializedName annotations. The fields have getters only, so Gson sets the values rather than
 * callers. The nested deserializer turns a numeric column_type into a DDA_DATA_TYPE constant
 * through its getType lookup.
 */
package com.me.itom.ndm.conf.dda.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;

import java.lang.reflect.Type;

public class DTColumnDetails
{
	@SerializedName("column_id")
	private long columnID;
	@SerializedName("column_name")
	private String columnName;
	@SerializedName("display_name")
	private String displayName;
	@SerializedName("data_type")
	private String dataType;
	@SerializedName("max_size")
	private int maxSize;
	@SerializedName("column_type")
	private OpenFWConstants.DDA_DATA_TYPE columnType = OpenFWConstants.DDA_DATA_TYPE.SCALAR_TEXT;
	@SerializedName("is_occupied")
	private boolean isOccupied = false;

	public DTColumnDetails()
	{

	}

	public long getColumnID()
	{
		return columnID;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public int getMaxSize()
	{
		return maxSize;
	}

	public OpenFWConstants.DDA_DATA_TYPE getColumnType()
	{
		return columnType;
	}

	public boolean isOccupied()
	{
		return isOccupied;
	}

	/**
	 * Takes effect only where it is registered as the adapter for DDA_DATA_TYPE. The value must be
	 * a JSON number, and an explicit JSON null gives null instead of the default.
	 */
	public static class ColumnTypeDeserializer implements JsonDeserializer<OpenFWConstants.DDA_DATA_TYPE>
	{

		@Override
		public OpenFWConstants.DDA_DATA_TYPE deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
		{
			if (json.isJsonNull())
				return null;
			return OpenFWConstants.DDA_DATA_TYPE.getType(json.getAsInt());
		}

	}

	@Override
	public String toString()
	{
		return "DTColumnDetails{" +
				"columnID='" + columnID + '\'' +
				", columnName='" + columnName + '\'' +
				", displayName='" + displayName + '\'' +
				", dataType='" + dataType + '\'' +
				", maxSize='" + maxSize + '\'' +
				", columnType='" + columnType + '\'' +
				", isOccupied='" + isOccupied + '\'' +
				'}';
	}
}
