package com.me.itom.ndm.conf.openfw.script;

/**
 * Class for storing script execution results
 * 
 */
public class ScriptResult {
	// scriptID of the script that is executed
	private long scriptID;

	// exit code of the process executed
	private int exitCode;

	// data type of result - normal or error
	private int dataType = 1;

	// status message or error message
	private String message = "";

	// error message in case any
	private String errMessage = "";

	// raw data obtained from running the process
	private String output;

	// data collection time for the specific script
	private long dataCollTime;

	/**
	 * @param scriptID the scriptID to set
	 */
	public void setScriptID(long scriptID) {
		this.scriptID = scriptID;
	}

	/**
	 * @return the scriptID
	 */
	public long getScriptID() {
		return this.scriptID;
	}

	/**
	 * @param exitCode the exitCode to set
	 */
	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(int dataType) {
		// Defaults to 1 until set.
		this.dataType = dataType;
	}

	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return this.dataType;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @return the exitCode
	 */
	public int getExitCode() {
		return this.exitCode;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		// Starts as an empty string rather than null.
		return this.message;
	}

	/**
	 * @param errMessage the errMessage to set
	 */
	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	/**
	 * @return the errMessage
	 */
	public String getErrMessage() {
		// Starts as an empty string rather than null.
		return this.errMessage;
	}

	/**
	 * @param output the output to set
	 */
	public void setOutput(String output) {
		this.output = output;
	}

	/**
	 * @return the output
	 */
	public String getOutput() {
		// May be null if never set.
		return this.output;
	}

	/**
	 * @param dataCollTime the dataCollTime to set
	 */
	public void setDataCollTime(long dataCollTime) {
		this.dataCollTime = dataCollTime;
	}

	/**
	 * @return the dataCollTime
	 */
	public long getDataCollTime() {
		return this.dataCollTime;
	}

	@Override
	public String toString() {
		// dataType, errMessage and dataCollTime are left out. A null output is printed as NULL.
		StringBuilder sb = new StringBuilder();
		sb.append("scriptID=").append(this.scriptID);
		sb.append(", exitcode=").append(this.exitCode);
		sb.append(", message=").append(this.message);
		sb.append(", RawData=").append(this.output != null ? this.output : "NULL");
		return sb.toString();
	}
}
