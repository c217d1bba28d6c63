/*
 * Holds one script's settings, filled either from HTTP request parameters or from a
 * ScriptGraphDetails database row, and then read or changed through plain getters and setters. The
 * request constructor takes the script type from its caller, reads the other values from named
 * parameters and always marks the script enabled. The ID constructor reads every column from the
 * stored row, including the type and the enabled flag. Neither constructor sets checksum from a
 * request, so it is filled only from the row or by setChecksum.
 */
package com.me.itom.ndm.conf.openfw.script;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.openfw.OpenFWConstants;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Class for storing Script details required for executing script
 * 
 */
public class ScriptDetails {

	/**
	 * Stays 0 when the object is built from a request whose scriptID parameter is missing or
	 * empty.
	 */
	private long scriptID;

	private int scriptType;

	private String scriptName;

	private String description;

	/**
	 * Stays 0 unless the script is of the monitor type or the stored POLLING_INTERVAL is non-null.
	 */
	private int pollingInterval;

	@Sensitive
	private String commandLine;

	@Sensitive
	private String scriptBody;

	private String executionDirectory;

	private String delimiter;

	private int timeout;

	@Sensitive
	private String checksum;

	private boolean isEnabled;

	/**
	 * Empty scriptName, scriptID and description parameters count as absent and leave the field at
	 * its default. commandLine, scriptBody and executionDirectory are copied as given, null
	 * included. A non-numeric scriptID, or a missing or non-numeric timeout, makes parseLong or
	 * parseInt throw NumberFormatException out of the constructor.
	 */
	public ScriptDetails(HttpServletRequest request, int scriptType) {
		this.scriptType = scriptType;
		String scriptName = request.getParameter("scriptName");
		if ((scriptName != null) && !scriptName.isEmpty()) {
			this.scriptName = scriptName;
		}
		String scriptID = request.getParameter("scriptID");
		if ((scriptID != null) && !scriptID.isEmpty()) {
			this.scriptID = Long.parseLong(scriptID);
		}

		String description = request.getParameter("description");
		if ((description != null) && !description.isEmpty()) {
			this.description = description;
		}

		// polling interval only applies to script type 2
		if (scriptType == OpenFWConstants.OPENFW_SCRIPT_TYPE_MONITOR_INT) {
			// Only the monitor type needs this parameter, and a missing or non-numeric value
			// throws NumberFormatException here. Other types keep 0.
			pollingInterval = Integer.parseInt(request.getParameter("pollingInterval"));
		}

		commandLine = request.getParameter("commandLine");
		scriptBody = request.getParameter("scriptBody");
		executionDirectory = request.getParameter("executionDirectory");

		String reqDelimiter = request.getParameter("delimiter");
		// Never null on this path, because a missing or empty parameter becomes the empty string.
		delimiter = ((reqDelimiter != null) && !reqDelimiter.isEmpty()) ? reqDelimiter : "";

		timeout = Integer.parseInt(request.getParameter("timeout"));

		// Scripts built from a request always start enabled; only the ID constructor reads the
		// stored flag.
		isEnabled = true;
	}

	/**
	 * Loads a stored script by ID. An unknown ID or a failed lookup is logged and thrown as
	 * IllegalArgumentException.
	 */
	public ScriptDetails(long scriptID) {
		try {
			// Selects every column of the ScriptGraphDetails rows whose SCRIPT_ID equals the given
			// ID.
			SelectQuery sq = new SelectQueryImpl(new Table("ScriptGraphDetails"));
			sq.addSelectColumn(new Column("ScriptGraphDetails", "*"));
			sq.setCriteria(new Criteria(new Column("ScriptGraphDetails", "SCRIPT_ID"), scriptID, QueryConstants.EQUAL));

			DataObject dObj = DataAccess.get(sq);
			if (dObj.isEmpty()) {
				OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptDetails.ScriptDetails() :: No script found for scriptID: {0}", Long.valueOf(scriptID));
				// The catch below also catches this exception. Callers therefore receive the
				// "Unable to load" IllegalArgumentException with this one as its cause, and the
				// failure is logged twice.
				throw new IllegalArgumentException("invalid scriptID: " + scriptID);
			}
			// Only the first matching row is read.
			Row row = dObj.getFirstRow("ScriptGraphDetails");

			this.scriptID = scriptID;
			this.scriptName = row.getString("SCRIPT_NAME");

			if (row.getString("DESCRIPTION") != null) {
				this.description = row.getString("DESCRIPTION");
			}

			// getInt returns an object that can be null here, so the check stops null from being
			// unboxed into the int field. A null column leaves 0.
			if (row.getInt("POLLING_INTERVAL") != null) {
				this.pollingInterval = row.getInt("POLLING_INTERVAL");
			}

			this.commandLine = row.getString("COMMAND_LINE");
			this.scriptBody = row.getString("SCRIPT_BODY");
			this.executionDirectory = row.getString("EXECUTION_DIRECTORY");
			this.delimiter = row.getString("DELIMITER");
			this.timeout = row.getInt("TIMEOUT");

			if (row.getString("CHECKSUM") != null) {
				this.checksum = row.getString("CHECKSUM");
			}

			this.scriptType = row.getInt("SCRIPT_TYPE");
			this.isEnabled = row.getBoolean("IS_ENABLED");

		}
		catch (Exception e) {
			// Every failure, including the not-found case above and any error while reading
			// columns, is rethrown as IllegalArgumentException with the original exception as its
			// cause.
			OpenFWConstants.LOGERR.log(Level.SEVERE, "ScriptDetails.ScriptDetails() :: Exception while fetching script details ", e);
			throw new IllegalArgumentException("Unable to load scriptID: " + scriptID, e);
		}

	}

	public long getScriptID() {
		return this.scriptID;
	}

	public void setScriptID(long scriptID) {
		this.scriptID = scriptID;
	}

	public int getScriptType() {
		return this.scriptType;
	}

	public void setScriptType(int scriptType) {
		this.scriptType = scriptType;
	}

	public String getScriptName() {
		return this.scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPollingInterval() {
		return this.pollingInterval;
	}

	public void setPollingInterval(int pollingInterval) {
		this.pollingInterval = pollingInterval;
	}

	public String getCommandLine() {
		return this.commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public String getScriptBody() {
		return this.scriptBody;
	}

	public void setScriptBody(String scriptBody) {
		this.scriptBody = scriptBody;
	}

	public String getExecutionDirectory() {
		return this.executionDirectory;
	}

	public void setExecutionDirectory(String executionDirectory) {
		this.executionDirectory = executionDirectory;
	}

	public String getDelimiter() {
		return this.delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public int getTimeout() {
		return this.timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public String getChecksum() {
		return this.checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public boolean isEnabled() {
		return this.isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public String toString() {
		// The text format comes from OpenFWUtil.objToString.
		return OpenFWUtil.getInstance().objToString(this);
	}

}
